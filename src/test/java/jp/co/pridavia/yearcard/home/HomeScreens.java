package jp.co.pridavia.yearcard.home;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import jp.co.pridavia.yearcard.AreaSteps;
import jp.co.pridavia.yearcard.activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the home screen as the app does and lets its background work run, bounded. */
final class HomeScreens extends AreaSteps {

    private HomeScreens() {
    }

    /** Launcher start: Splash, then the home screen it hands over to, after its top-info load. */
    static ActivityController<HomeActivity> startFromLauncher() throws InterruptedException {
        return startAfterSplash(HomeActivity.class);
    }

    /**
     * A returning user: tutorial, terms, video prompt and the current start notices already seen,
     * so the launcher start ends on the home screen with no follow-up.
     */
    static ActivityController<HomeActivity> startReturningUser() throws Exception {
        return startReturningUser(true);
    }

    /** The same, but with the video tutorial prompt still to come unless videoPromptSeen. */
    static ActivityController<HomeActivity> startReturningUser(boolean videoPromptSeen) throws Exception {
        returningUser(videoPromptSeen, true);
        return startFromLauncher();
    }

    /**
     * Runs Splash (its migration and fonts) up to its hand-over, then starts the given home screen
     * in place of the one Splash names, and waits for its top-info load.
     */
    static <T extends FragmentActivity> ActivityController<T> startAfterSplash(Class<T> home) throws InterruptedException {
        ActivityController<T> controller = handOverFromSplash(home);
        waitFor(() -> topInfoLoadDone(controller.get()), 40000);
        return controller;
    }

    /** The same, but returns while the home screen's first top-info load is still running. */
    static <T extends FragmentActivity> ActivityController<T> handOverFromSplash(Class<T> home) throws InterruptedException {
        return Robolectric.buildActivity(home, splashHandOver().setClass(RuntimeEnvironment.getApplication(), home)).setup();
    }

    /** The top-info load (loader 1) has finished and been destroyed. */
    static boolean topInfoLoadDone(FragmentActivity home) {
        return LoaderManager.getInstance(home).getLoader(1) == null;
    }

    /** The dialog shown last that is still showing. */
    static Dialog latestShownDialog() {
        Dialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                latest = dialog;
            }
        }
        return latest;
    }
}
