/*
 * Starts the home screen as a returning user so no prompt covers it. Each test then taps a page of
 * the top-banner pager by its tag and checks which activity the tap starts and with which extras.
 * Banner 1 carries a web page and banner 0 a template category.
 */
package jp.co.pridavia.yearcard.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.SelectTemplateActivity;
import jp.co.pridavia.yearcard.activity.WebViewActivity;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The top banners: the pager of the synced list, and what a tap on a banner does. */
@RunWith(RobolectricTestRunner.class)
public class TopBannerTest {

    @BeforeClass
    public static void startServer() {
        // One server for the class; both tests load the banner list from it.
        LocalServer.ensureStarted();
    }

    private static void tapBanner(HomeActivity home, int index) {
        ViewPager pager = home.findViewById(R.id.view_pager_top_banner);
        // Pages are found by their tag, the banner index; only a page the pager has already
        // created can be found this way.
        pager.findViewWithTag(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingAWebViewBannerOpensItsPage() throws Exception {
        HomeActivity home = HomeScreens.startReturningUser().get();

        tapBanner(home, 1);
        // The web banner's screen has already been started once the looper has idled, so it is
        // read without waiting.
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://year-card-pages.s3.amazonaws.com/oshare/page/info/campaign.html", page.getStringExtra("url"));
    }

    @Test
    public void categoryBannerOpensTemplateSelectionAtItsCategory() throws Exception {
        HomeActivity home = HomeScreens.startReturningUser().get();

        tapBanner(home, 0);
        Intent[] next = new Intent[1];
        // The category banner starts its screen only after further asynchronous work, so the test
        // polls until an Intent is recorded.
        HomeScreens.waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null, 40000);
        assertEquals(SelectTemplateActivity.class.getName(), next[0].getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of passing as 0.
        assertEquals(0, next[0].getIntExtra("large_category_index", -1));
        assertEquals(0, next[0].getIntExtra("child_category_index", -1));
    }
}
