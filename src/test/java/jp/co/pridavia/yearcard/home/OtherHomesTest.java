/*
 * Runs TolotHomeActivity and OkuruHomeActivity through the same Splash hand-over as the main home
 * screen. One shared assertion checks that each one's list shows the synced Home contents and that
 * the header image of its second row loads at full width.
 */
package jp.co.pridavia.yearcard.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.OkuruHomeActivity;
import jp.co.pridavia.yearcard.activity.TolotHomeActivity;
import jp.co.pridavia.yearcard.widget.HomeItem;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The other two home screens: each opens after Splash and lists the synced Home contents. */
@RunWith(RobolectricTestRunner.class)
public class OtherHomesTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    /**
     * Returns 0 instead of throwing while the header has no bitmap yet, so waitFor can keep
     * polling until the image arrives.
     */
    private static int width(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static void assertListsHomeContents(FragmentActivity home) throws Exception {
        ListView list = home.findViewById(R.id.list_home);
        // Position 1 is the item that carries the photo header; the row read below is child 1 to
        // match it.
        HomeItem item = (HomeItem) list.getAdapter().getItem(1);
        assertEquals("https://year-card-pages.s3.amazonaws.com/oshare/banner/photo_header.png", item.headerImageUrl);
        assertTrue(item.categoryList.getCategoryCount() > 0);
        // getChildAt counts only the rows on screen, which lines up with adapter position 1 while
        // the list is still at its top.
        View row = list.getChildAt(1);
        ImageView header = row.findViewById(R.id.image_contents_header);
        // Waits until the decoded bitmap is 720 pixels wide, the width the served header image is
        // expected to have; the wait's result is asserted, so a timeout fails the test.
        assertTrue(HomeScreens.waitFor(() -> width(header) == 720, 40000));
    }

    @Test
    public void tolotHomeListsTheHomeContents() throws Exception {
        assertListsHomeContents(HomeScreens.startAfterSplash(TolotHomeActivity.class).get());
    }

    @Test
    public void okuruHomeListsTheHomeContents() throws Exception {
        assertListsHomeContents(HomeScreens.startAfterSplash(OkuruHomeActivity.class).get());
    }
}
