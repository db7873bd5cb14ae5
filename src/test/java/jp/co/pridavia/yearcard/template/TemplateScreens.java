package jp.co.pridavia.yearcard.template;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.SelectTemplateActivity;
import jp.co.pridavia.yearcard.activity.SplashActivity;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.widget.TemplateListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The template area's way through the app: from the launcher to Home and on to the template screen. */
final class TemplateScreens {

    private TemplateScreens() {
    }

    /** Lets the main looper and the app's worker threads run until done holds, for at most maxMillis. */
    static boolean waitFor(BooleanSupplier done, long maxMillis) throws InterruptedException {
        for (long waited = 0; waited < maxMillis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    static void settle(long millis) throws InterruptedException {
        waitFor(() -> false, millis);
    }

    /**
     * Starts the app from its launcher as a returning user (terms already accepted) and waits on
     * Home until the start's update (parameters, groups, banners) has ended.
     */
    static HomeActivity startHome() throws InterruptedException {
        AppPrefs.setTopTutorial(RuntimeEnvironment.getApplication(), true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            settle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the launcher hands over to Home", next);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertTrue("Home's start update ends",
                waitFor(() -> LoaderManager.getInstance(home).getLoader(1) == null, 120000));
        settle(500);
        return home;
    }

    /** Taps Home's new-card button and starts the template screen Home asks for. */
    static SelectTemplateActivity openTemplates(HomeActivity home) throws InterruptedException {
        home.findViewById(R.id.btn_top_new).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null, 10000);
        assertNotNull("Home opens the template screen", next[0]);
        SelectTemplateActivity screen = Robolectric.buildActivity(SelectTemplateActivity.class, next[0]).setup().get();
        settle(1000);
        return screen;
    }

    /** The template names the screen's grid lists, in order. */
    static List<String> listed(SelectTemplateActivity screen) {
        TemplateListAdapter adapter = (TemplateListAdapter) ((RecyclerView) screen.findViewById(R.id.list_select_template)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.templateCount(); i++) {
            names.add(adapter.getItem(i).templateName);
        }
        return names;
    }
}
