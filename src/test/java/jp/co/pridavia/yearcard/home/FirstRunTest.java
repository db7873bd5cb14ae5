/*
 * Drives a first launcher start through the tutorial dialog, the terms screen it opens, and the
 * return to the home screen. Each test starts the home screen with HomeScreens. It then taps
 * through the tutorial with finishTutorial to capture the terms Intent and builds the terms
 * activity from that Intent itself. The terms screen's result goes back to the home screen through
 * receiveResult before the home screen is restarted. The local server is started once for the
 * class and serves what the home screen's top-info load fetches.
 */
package jp.co.pridavia.yearcard.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.TopTermsActivity;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** First run: the tutorial pager, then the terms, and what accepting or declining them leads to. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @BeforeClass
    public static void startServer() {
        // Started once for the whole class because each test's launcher start runs the top-info
        // load against it.
        LocalServer.ensureStarted();
    }

    /**
     * Returns null when no fragment carries the tag, which is what the accepting test expects once
     * the tutorial is gone.
     */
    private static DialogFragment tutorial(HomeActivity home) {
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TutorialDialogFragment2");
    }

    /** Taps the tutorial's button until it ends, and returns the terms screen it opens. */
    private static Intent finishTutorial(HomeActivity home) {
        DialogFragment tutorial = tutorial(home);
        // At most three taps, so a dialog that never closes cannot loop forever; the loop ends
        // early as soon as getDialog returns null because the dialog was dismissed.
        for (int page = 0; page < 3 && tutorial.getDialog() != null; page++) {
            tutorial.getDialog().findViewById(R.id.btn_top_tutorial_start).performClick();
            // Idling runs the click's posted work, such as the page change, the dismissal or the
            // activity start, before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric records started activities instead of launching them, so the terms Intent is
        // only read here; a null here makes the callers fail on getComponent.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void tutorialThenTermsAndAcceptingEndsBoth() throws Exception {
        ActivityController<HomeActivity> controller = HomeScreens.startFromLauncher();
        HomeActivity home = controller.get();

        Intent terms = finishTutorial(home);
        assertEquals(TopTermsActivity.class.getName(), terms.getComponent().getClassName());
        // The home screen is paused and stopped as it would be under the terms screen, so the
        // later restart and resume run the same callbacks as a real return.
        controller.pause().stop();
        // Built from the captured Intent, so any extras the home screen put on it reach the terms
        // screen.
        TopTermsActivity termsScreen = Robolectric.buildActivity(TopTermsActivity.class, terms).setup().get();
        WebView page = termsScreen.findViewById(R.id.web_view);
        // Nothing is fetched; the WebView shadow only records the last URL passed to loadUrl.
        assertEquals(home.getString(R.string.url_terms), shadowOf(page).getLastLoadedUrl());
        termsScreen.findViewById(R.id.button_top_terms_accept).performClick();
        assertTrue(termsScreen.isFinishing());

        // Passes the terms screen's own result code and data to the home screen, with the captured
        // Intent identifying which request the result answers.
        shadowOf(home).receiveResult(terms, shadowOf(termsScreen).getResultCode(), shadowOf(termsScreen).getResultIntent());
        controller.restart().resume();
        // The resume starts a new top-info load, and waiting for loader 1 to be gone keeps the
        // checks below from running while it is in flight.
        HomeScreens.waitFor(() -> HomeScreens.topInfoLoadDone(home), 40000);
        assertNull(tutorial(home));
        Intent next = shadowOf(home).getNextStartedActivity();
        // After accepting, the home screen may start nothing or another screen, but it must not
        // ask for the terms again.
        assertTrue(next == null || !next.getComponent().getClassName().equals(TopTermsActivity.class.getName()));
    }

    @Test
    public void decliningTheTermsReopensTheTutorialOnItsLastPage() throws Exception {
        ActivityController<HomeActivity> controller = HomeScreens.startFromLauncher();
        HomeActivity home = controller.get();
        Intent terms = finishTutorial(home);
        controller.pause().stop();
        ActivityController<TopTermsActivity> termsScreen = Robolectric.buildActivity(TopTermsActivity.class, terms).setup();

        // Back on the terms screen counts as declining; whatever result it sets is forwarded
        // unchanged.
        termsScreen.get().onBackPressed();
        shadowOf(home).receiveResult(terms, shadowOf(termsScreen.get()).getResultCode(), shadowOf(termsScreen.get()).getResultIntent());
        controller.restart().resume();
        // The tutorial comes back asynchronously after the resume, so the wait covers both the
        // fragment and its dialog.
        HomeScreens.waitFor(() -> tutorial(home) != null && tutorial(home).getDialog() != null, 40000);

        ViewPager pager = tutorial(home).getDialog().findViewById(R.id.page_top_tutorial);
        // Pages are zero-based, so 2 is the third page, the one the three taps in finishTutorial
        // end on.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void termsPageThatFailsToLoadShowsTheErrorPage() throws Exception {
        // The controller is not kept because this test never returns to the home screen.
        HomeActivity home = HomeScreens.startFromLauncher().get();
        Intent terms = finishTutorial(home);
        TopTermsActivity termsScreen = Robolectric.buildActivity(TopTermsActivity.class, terms).setup().get();
        WebView page = termsScreen.findViewById(R.id.web_view);

        // What the WebView reports when the page can't be fetched.
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Calls the client directly with a host-lookup failure for the terms URL, as the WebView
        // would on a failed fetch.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", home.getString(R.string.url_terms));
        // The client answers the error by loading the error page's URL into the same WebView.
        assertEquals(home.getString(R.string.url_terms_on_error), shadowOf(page).getLastLoadedUrl());
    }
}
