package jp.co.pridavia.yearcard.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.SplashActivity;
import jp.co.pridavia.yearcard.prefs.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the home screen as the app does and lets its background work run, bounded. */
final class HomeScreens {

    private HomeScreens() {
    }

    /** Lets the main looper and the real background threads run until done(), for at most 40 s. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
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
        Context app = RuntimeEnvironment.getApplication();
        AppPrefs.setTopTutorial(app, true);
        AppPrefs.setTopYouTubeTutorialAlert(app, videoPromptSeen);
        JSONArray notices = new JSONObject(new String(Files.readAllBytes(s3Parameter("StartNoticeList.json").toPath()), "UTF-8")).getJSONArray("List");
        for (int i = 0; i < notices.length(); i++) {
            AppPrefs.setNoticeRead(app, notices.getJSONObject(i).getString("title"), true);
        }
        return startFromLauncher();
    }

    /**
     * Runs Splash (its migration and fonts) up to its hand-over, then starts the given home screen
     * in place of the one Splash names, and waits for its top-info load.
     */
    static <T extends FragmentActivity> ActivityController<T> startAfterSplash(Class<T> home) throws InterruptedException {
        ActivityController<T> controller = handOverFromSplash(home);
        waitFor(() -> topInfoLoadDone(controller.get()));
        return controller;
    }

    /** The same, but returns while the home screen's first top-info load is still running. */
    static <T extends FragmentActivity> ActivityController<T> handOverFromSplash(Class<T> home) throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(home, next[0].setClass(splash, home)).setup();
    }

    /** The top-info load (loader 1) has finished and been destroyed. */
    static boolean topInfoLoadDone(FragmentActivity home) {
        return LoaderManager.getInstance(home).getLoader(1) == null;
    }

    /** A parameter file as the local S3 holds it. */
    static File s3Parameter(String name) {
        return new File(System.getProperty("localserver.work", "target"),
                "local-s3/year-card-resource/2021/Parameters/Oshare/Android/" + name);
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
