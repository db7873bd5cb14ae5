/*
 * Exercises the top-info load the home screen runs against the local server's S3 files, and the
 * dialogs it can leave behind: store update, network error with retry, app review, video tutorial
 * and unfinished order. Several tests change shared state before the launcher start, such as a
 * served parameter file, the network info, the S3 stop flag, preferences or database rows. The
 * tests that change a served file or the server's state restore it in finally blocks, because the
 * server started for the class outlives each test. Results are read from the files the sync
 * writes, AppPrefs, latestShownDialog and the Intents Robolectric records.
 */
package jp.co.pridavia.yearcard.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import io.fogl.nenga.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.YouTubeActivity;
import jp.co.pridavia.yearcard.app.AppReviewDialog;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.model.OrderStatusFacade;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.jsonutil.template.ParamFileNames;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The top-info load that every resume of the home screen runs, and the follow-up it shows. */
@RunWith(RobolectricTestRunner.class)
public class TopInfoLoadTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    @Test
    public void launcherStartSyncsFromLocalS3AndShowsBanners() throws Exception {
        HomeActivity home = HomeScreens.startFromLauncher().get();

        byte[] served = Files.readAllBytes(HomeScreens.s3Parameter("TopInfoList.json").toPath());
        byte[] synced = Files.readAllBytes(new File(DirectoryPaths.getParametersDir(home), "TopInfoList.json").toPath());
        // The synced copy must match the served file byte for byte, so nothing is rewritten on the
        // way.
        assertArrayEquals(served, synced);
        // A stored update date shows that the sync ran through to its end.
        assertNotNull(AppPrefs.getLastUpdateJsonDate(home));

        ViewPager pager = home.findViewById(R.id.view_pager_top_banner);
        // Once banners are set the adapter reports Integer.MAX_VALUE pages, so this checks that
        // banners exist, not how many there are.
        assertEquals(Integer.MAX_VALUE, pager.getAdapter().getCount());
        View page = pager.findViewWithTag(0);
        ImageView banner = page.findViewById(R.id.image_select_template_content);
        // A 720-pixel bitmap shows that the banner image was actually fetched and decoded.
        assertEquals(720, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        assertTrue(HomeScreens.topInfoLoadDone(home));
    }

    @Test
    public void newerPublishedVersionPromptsForTheStoreUpdate() throws Exception {
        File versionInfo = HomeScreens.s3Parameter("VersionInfoParam.json");
        // The original bytes are kept so the finally block can restore the served file for the
        // other tests.
        byte[] original = Files.readAllBytes(versionInfo.toPath());
        try {
            // Raises "Version": 1 to 2 and "1.0" to "9.0" in the served JSON so the published
            // version looks newer than the app; this only works while the file holds exactly those
            // texts.
            Files.write(versionInfo.toPath(), new String(original, "UTF-8")
                    .replace("\"Version\": 1", "\"Version\": 2").replace("\"1.0\"", "\"9.0\"").getBytes("UTF-8"));
            HomeActivity home = HomeScreens.startFromLauncher().get();

            AlertDialog prompt = (AlertDialog) HomeScreens.latestShownDialog();
            assertEquals("新しいバージョンがあります。ストアからアップデートしてください。", shadowOf(prompt).getMessage());
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(home).getNextStartedActivity();
            // A market: details URI for the app's package is the store page the prompt opens.
            assertEquals("market://details?id=io.fogl.nenga", store.getDataString());
        } finally {
            // Runs even when an assertion fails, so a changed version file never reaches another
            // test.
            Files.write(versionInfo.toPath(), original);
        }
    }

    @Test
    public void offlineFirstStartOffersRetryThatLoadsOnceOnline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored before the retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app sees itself offline before it makes any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeActivity home = HomeScreens.startFromLauncher().get();

        AlertDialog error = (AlertDialog) HomeScreens.latestShownDialog();
        assertEquals(home.getString(R.string.common_network_connect_failed_message), shadowOf(error).getMessage());
        // Back online before the retry is tapped, so the retried load can succeed.
        shadowOf(cm).setActiveNetworkInfo(online);
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HomeScreens.waitFor(() -> HomeScreens.topInfoLoadDone(home), 40000);

        ViewPager pager = home.findViewById(R.id.view_pager_top_banner);
        // Banners present after the retry show that the second load completed.
        assertEquals(Integer.MAX_VALUE, pager.getAdapter().getCount());
    }

    @Test
    public void firstSyncFailedByS3IsRunAgainByTheErrorDialogsOk() throws Exception {
        // With S3 stopped, the first sync fails at the server even though the device reports a
        // connection.
        LocalServer.setS3Stopped(true);
        HomeActivity home;
        try {
            home = HomeScreens.startFromLauncher().get();
        } finally {
            // S3 is restarted in finally so the flag cannot leak into other tests, and so that the
            // retry below reaches a running server.
            LocalServer.setS3Stopped(false);
        }

        AlertDialog error = (AlertDialog) HomeScreens.latestShownDialog();
        assertEquals(home.getString(R.string.common_network_connect_failed_message), shadowOf(error).getMessage());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HomeScreens.waitFor(() -> HomeScreens.topInfoLoadDone(home), 40000);

        // After the retry, every sync id's JSON file must be present, not only the top-info list.
        for (int id : ParameterLoader.getSyncIds()) {
            String name = ParamFileNames.getJsonFileName(id);
            assertTrue(name, new File(DirectoryPaths.getParametersDir(home), name).exists());
        }
        assertTrue(AppPrefs.isOnceTemplateLoaded(home));
    }

    @Test
    public void firstSyncInterruptedByLeavingTheAppIsCompletedOnReturn() throws Exception {
        // Returns while the first load is still running, so the test can leave the app in the
        // middle of it.
        ActivityController<HomeActivity> controller = HomeScreens.handOverFromSplash(HomeActivity.class);
        HomeActivity home = controller.get();
        File groupVersions = new File(DirectoryPaths.getGroupsDir(home), "GroupVersions.json");
        // A progress dialog means the load is under way; leaving before that would not interrupt
        // anything.
        HomeScreens.waitFor(() -> !ProgressDialogs.getDialogs(home.getSupportFragmentManager()).isEmpty(), 40000);
        controller.pause().stop();
        HomeScreens.waitFor(() -> HomeScreens.topInfoLoadDone(home), 40000);
        // The load ended while the screen was stopped without writing GroupVersions.json, so the
        // first sync is left unfinished.
        assertFalse(groupVersions.exists());

        controller.restart().resume();
        HomeScreens.waitFor(() -> HomeScreens.topInfoLoadDone(home), 40000);
        // The resume runs the load again, and this time the groups file is written and the
        // template load is recorded.
        assertTrue(groupVersions.exists());
        assertTrue(AppPrefs.isOnceTemplateLoaded(home));
    }

    @Test
    public void reviewRequestFallsBackToTheAppsOwnDialog() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppPrefs.setTopYouTubeTutorialAlert(app, true);
        AppPrefs.setReviewMessageOnTop(app, true);
        // Like a device without the Play Store: its review service can't be bound.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        HomeActivity home = HomeScreens.startFromLauncher().get();

        // The fallback dialog is added as a fragment some time after the start, so the fragment
        // list is polled; the wait's result is asserted so a timeout fails.
        assertTrue(HomeScreens.waitFor(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AppReviewDialog), 40000));
    }

    @Test
    public void videoTutorialPromptOpensTheVideoOfTheSyncedParameter() throws Exception {
        // false leaves the video tutorial prompt still to come on this start.
        HomeActivity home = HomeScreens.startReturningUser(false).get();

        AlertDialog prompt = (AlertDialog) HomeScreens.latestShownDialog();
        assertEquals(home.getString(R.string.top_you_tube_tutorial_message), shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(YouTubeActivity.class.getName(), video.getComponent().getClassName());
        // The video id is expected to match the value in the served parameter file.
        assertEquals("tutorial001", video.getStringExtra("videoId"));
        Robolectric.buildActivity(YouTubeActivity.class, video).setup();
    }

    @Test
    public void unfinishedOrderIsOfferedForResendAndDecliningDropsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A stored order status with an id and a date is what the home screen offers to send
        // again.
        DBOrderStatusInfo unfinished = new DBOrderStatusInfo();
        unfinished.identifier = "order-1";
        unfinished.orderDate = new Date();
        new PhotoContentsFacade<>(app, new DBOrderStatusInfo[0]).saveContents(unfinished);
        HomeActivity home = HomeScreens.startReturningUser().get();

        AlertDialog offer = (AlertDialog) HomeScreens.latestShownDialog();
        assertEquals(home.getString(R.string.order_incomplete_exists_message), shadowOf(offer).getMessage());
        // The negative button declines the resend.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining deletes the stored row, so no order status is left.
        assertTrue(new OrderStatusFacade(app).findAllOrderStatuses().isEmpty());
    }
}
