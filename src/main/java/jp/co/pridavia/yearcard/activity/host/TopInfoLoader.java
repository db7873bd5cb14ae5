/*
 * Runs the top screen's background load and collects everything that screen needs into a
 * TopInfoResult. loadInBackground stops early on cancellation, or when there is no network and no
 * template has ever loaded. When the host's renderer is enabled and wants an update, it syncs
 * several parameter sets, compares the installed version with the server's and cleans cache
 * directories. Once the configured interval has passed, it also runs a full sync, reading a
 * mounted OBB file when offline and forwarding progress to the host's Handler. Both paths then
 * fill the result from the top cache and from review, survey, tutorial and order-status flags. The
 * volatile cancelled flag, set by onCancelLoad, is polled by every Cancellable handed to
 * ParameterLoader, and the host is reached only through weak references.
 */
package jp.co.pridavia.yearcard.activity.host;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.AsyncTaskLoader;

import com.amazonaws.AmazonClientException;

import io.fogl.nenga.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.app.AppSettingsManager;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.db.model.OrderStatusFacade;
import jp.co.pridavia.yearcard.favorite.FavoriteList;
import jp.co.pridavia.yearcard.image.ImageFiles;
import jp.co.pridavia.yearcard.jsondata.bean.AppFlagList;
import jp.co.pridavia.yearcard.jsondata.bean.GroupVersions;
import jp.co.pridavia.yearcard.jsondata.bean.ReviewParam;
import jp.co.pridavia.yearcard.jsondata.bean.TopInfoParam;
import jp.co.pridavia.yearcard.jsondata.bean.TutorialParam;
import jp.co.pridavia.yearcard.jsondata.bean.VersionInfoParam;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.loader.TopInfoCache;
import jp.co.pridavia.yearcard.loader.VersionComparer;
import jp.co.pridavia.yearcard.loader.appinfo.PackageInfoUtil;
import jp.co.pridavia.yearcard.notification.NotificationStore;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.storage.FileUtil;

public class TopInfoLoader extends AsyncTaskLoader<TopInfoResult> {

    /**
     * Written by onCancelLoad and read on the loader thread, hence volatile; every Cancellable
     * built in loadInBackground returns it.
     */
    private volatile boolean cancelled;

    /**
     * Weak so that a pending load does not keep the activity alive; loadInBackground and the UI
     * runnables dereference it at each use.
     */
    private final WeakReference<AppCompatActivity> activityRef;

    private final WeakReference<ActivityHost> listenerRef;

    /**
     * When true, parameter set 45 is synced as well during the update path.
     */
    private final boolean forceCheck;
    /**
     * In the update path this skips the version check, cache cleanup and full sync; in the other
     * path it suppresses the notice refresh.
     */
    private final boolean skipUpdateCheck;
    /**
     * Read only in the no-update path, where it asks for hasNotices to be computed.
     */
    private final boolean checkNotices;
    /**
     * Guards the OBB path and mounted flag that the mount callback writes and the loader thread
     * reads after the latch wait.
     */
    private final Object lock;

    /**
     * Passed to ParameterLoader.syncAll and used as the starting value of downloadResult; only
     * mode 0 records the time and result on the renderer.
     */
    private int loadMode;

    public TopInfoLoader(final AppCompatActivity activity, final ActivityHost listener,
                         final boolean force, final boolean skipUpdateCheck, final boolean checkNotices, final int loadMode) {
        super(activity.getApplicationContext());
        activityRef = new WeakReference<AppCompatActivity>(activity);
        listenerRef = new WeakReference<ActivityHost>(listener);
        forceCheck = force;
        this.skipUpdateCheck = skipUpdateCheck;
        this.checkNotices = checkNotices;
        this.lock = new Object();
        this.cancelled = false;
        this.loadMode = loadMode;
    }

    /**
     * True when no update date is stored, or when now is strictly past the stored date plus the
     * interval resource in minutes; for example, a last update at 10:00 with a 60-minute interval
     * gives true only after 11:00.
     */
    private static boolean isIntervalElapsed(final Context context, final Calendar now) {
        final int intervalMinutes = context.getResources().getInteger(R.integer.top_update_json_interval_minutes);
        final Date lastUpdate = AppPrefs.getLastUpdateJsonDate(context);
        if (lastUpdate == null) {
            return true;
        } else {
            final Calendar lastUpdateCal = Calendar.getInstance();
            lastUpdateCal.setTime(lastUpdate);
            lastUpdateCal.add(Calendar.MINUTE, intervalMinutes);
            final boolean elapsed = now.compareTo(lastUpdateCal) > 0;
            return elapsed;
        }
    }

    /**
     * Packs progress into a Message, with arg1 set to 1 for indeterminate progress or 0 otherwise
     * and arg2 holding the value, and sends it to the host's Handler; it is dropped silently when
     * the host or its Handler is gone.
     */
    private void postProgress(final boolean indeterminate, final int progress) {
        ActivityHost listener = listenerRef.get();
        if (listener != null) {
            Message msg = new Message();
            msg.arg1 = indeterminate ? 1 : 0;
            msg.arg2 = progress;
            final Handler handler = listener.getHandler();
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Posts listener.refresh() to the UI thread and swallows any exception it throws, so a failing
     * refresh does not propagate from the runnable.
     */
    private void notifyListener() {
        ((Activity)activityRef.get()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityHost listener;
                listener = listenerRef.get();
                if (listener != null) {
                    try {
                        listener.refresh();
                    } catch (Exception e) { }
                }
            }
        });
    }

    /**
     * Reports the flag set by onCancelLoad, so a caller can tell a cancelled load from a finished
     * one.
     */
    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * Early returns hand back a partly filled result with offline, updateAvailable or
     * downloadProgress set; null is returned only when a cancel is seen after the top cache has
     * been read.
     */
    @Override
    public TopInfoResult loadInBackground() {
        AppCompatActivity activity = activityRef.get();
        ActivityHost listener = listenerRef.get();
        Context context = activity.getApplicationContext();

        TopInfoResult result = new TopInfoResult();
        // Cancelled before any work: closes the progress dialogs on the UI thread and returns an
        // empty result.
        if (cancelled) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
                }
            });
            return result;
        }

        boolean displayNotices = false;

        // With no network and no template ever loaded, there is nothing to show, so only offline
        // is reported.
        if (!ConnectivityManagerUtil.isConnected(context)
                && !AppPrefs.isOnceTemplateLoaded(context)) {
            result.offline = true;
            return result;
        }

        boolean needsLoadTemplates = false;
        // The flag is read and cleared at once, so a pending request triggers only one update
        // pass.
        needsLoadTemplates = AppPrefs.isNeedTopUpdateOnNext(context);
        AppPrefs.setNeedTopUpdateOnNext(context, false);

        // The update path runs until setDisabled(true) is reached. Every early return below skips
        // that call, so the next load tries again.
        if (!listener.getRenderer().disabled
                && (listener.getRenderer().isUpdateNeeded() || needsLoadTemplates)) {

            // Shows a progress dialog; message id 0 is used when offline with templates already
            // present, otherwise the check-update string is used, and failures while showing are
            // ignored.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AppCompatActivity act = activityRef.get();
                    if (act != null){

                        Context context = act.getApplicationContext();

                        int msg;
                        final boolean isOfflineLaunch = !ConnectivityManagerUtil.isConnected(context)
                                && AppPrefs.isOnceTemplateLoaded(context);
                        if (isOfflineLaunch) {
                            msg = 0;
                        } else {
                            msg = R.string.top_check_update;
                        }

                        try {
                            ProgressDialogs.showProgressWithMessage(act.getSupportFragmentManager(), msg);
                        } catch (Exception e){
                        }
                    }
                }
            });

            // Starts as loadMode, so the finally block has a value to record even when syncAll
            // never runs or throws.
            int downloadResult = loadMode;

            try {
                // Marked as updating for the whole try; the finally block clears it on every exit,
                // including early returns and exceptions.
                listener.getRenderer().setUpdating(true);

                JsonUtils.clearJsonCache();
                {
                    // Each sync gets its own Cancellable that reads the loader's cancelled flag,
                    // so ParameterLoader can poll for a cancel while it works.
                    Cancellable cancellable = new Cancellable() {
                        @Override
                        public boolean isCancelled() {
                            return cancelled;
                        }
                    };
                    ParameterLoader.syncParameter(context, 41, cancellable);
                }

                // Settings are reloaded between the first sync and the remaining ones.
                final AppSettingsManager settings = AppSettingsManager.getInstance();
                settings.reloadSettings(context);

                {
                    Cancellable cancellable = new Cancellable() {
                        @Override
                        public boolean isCancelled() {
                            return cancelled;
                        }
                    };
                    ParameterLoader.syncParameter(context, 26, cancellable);
                }

                {
                    Cancellable cancellable = new Cancellable() {
                        @Override
                        public boolean isCancelled() {
                            return cancelled;
                        }
                    };
                    ParameterLoader.syncParameter(context, 27, cancellable);
                }

                {
                    Cancellable cancellable = new Cancellable() {
                        @Override
                        public boolean isCancelled() {
                            return cancelled;
                        }
                    };
                    ParameterLoader.syncParameter(context, 46, cancellable);
                }

                // Parameter set 45 is synced only on a forced check.
                if (forceCheck) {
                    Cancellable cancellable = new Cancellable() {
                        @Override
                        public boolean isCancelled() {
                            return cancelled;
                        }
                    };
                    ParameterLoader.syncParameter(context, 45, cancellable);
                }

                {
                    final TopInfoParam topInfo = ParameterLoader.getTopInfoParam(context);

                    // Runs on every update pass, before the directory and cache work further down.
                    DirectoryPaths.createDirectories(context);

                    final boolean directOpenNews = topInfo == null ? false
                            : topInfo.detailUrl != null
                            && topInfo.type != null && topInfo.type.equals("openUrl");

                }

                // With skipUpdateCheck, hasNotices stays false and the version check, cleanup and
                // full sync are skipped, so control goes straight to setDisabled.
                if (skipUpdateCheck) {
                    result.hasNotices = false;
                } else {
                    Cancellable cancellable = new Cancellable() {
                        @Override
                        public boolean isCancelled() {
                            return cancelled;
                        }
                    };
                    ParameterLoader.syncParameter(context, 17, cancellable);
                    VersionInfoParam versionInfo = ParameterLoader.getVersionInfoParam(context);

                    String latestVersionName = (versionInfo != null) ? versionInfo.appVersion : null;
                    if (latestVersionName != null) {

                        String currentVersionName = PackageInfoUtil.getVersionName(context);
                        int compareResult = VersionComparer.compareVersions(currentVersionName, latestVersionName);

                        // A negative compare means the installed version is older; the load then
                        // returns at once with the server's alert texts, skipping the sync, and
                        // setDisabled is not reached.
                        if (compareResult < 0) {
                            result.updateAvailable = true;
                            result.alertTitle = versionInfo.alertTitle;
                            result.alertMessage = versionInfo.alertMessage;
                            result.alertButtonTitle = versionInfo.buttonTitle;
                            return result;
                        }
                    }

                    // Outside the tutorial, the host is refreshed now, before the download, and
                    // tutorialCompleted later keeps hasNotices from being computed.
                    final boolean isTutorial = AppPrefs.isTopTutorial(context);
                    boolean tutorialCompleted = false;
                    if (!isTutorial) {
                        tutorialCompleted = true;
                        notifyListener();
                    }

                    // Makes sure the getI2Directory directory exists before it is listed below.
                    new File(FileUtil.getI2Directory(context)).mkdir();
                    {
                        File directory = new File(FileUtil.getI2Directory(context));
                        File existIgnoreDir = new File(FileUtil.getPrintDirectory(context));
                        File cacheDir = context.getCacheDir();
                        File externalCacheDir = context.getExternalCacheDir();

                        // The getI2Directory and print directories are passed as exceptions when
                        // the cache directory is cleared; the external cache directory is cleared
                        // with none.
                        FileUtil.clearDirectoryExcept(cacheDir, directory, existIgnoreDir);
                        FileUtil.clearDirectoryExcept(externalCacheDir);

                        final File[] files = directory.listFiles();

                        // Delete files older than one day
                        for (File file : files) {
                            // A file is removed once its last modification is at least 86,400,000
                            // ms (24 hours) old; a file touched 23 hours ago stays.
                            final long oneDayMillis = 1000l * 60l * 60l * 24l;
                            final long lastModified = file.lastModified();
                            if (System.currentTimeMillis() >= lastModified + oneDayMillis) {
                                file.delete();
                            }
                        }
                    }

                    ImageFiles.clearStaleFiles(context);
                    GroupVersions.setFirstGroupVerion(context);

                    // now is taken once, so the interval check and the stored update date use the
                    // same instant.
                    final Calendar now = Calendar.getInstance();
                    final boolean intervalElapsed = isIntervalElapsed(context, now);
                    boolean downloadSuccess = false;

                    if (intervalElapsed) {
                        final String PACKAGE_NAME = context.getPackageName();
                        // Expected OBB location: external storage,
                        // /Android/obb/<package>/main.10.<package>.obb.
                        final String obbPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                "/Android/obb/" + PACKAGE_NAME + "/main.10." + PACKAGE_NAME + ".obb";

                        String jrtPath = null;
                        boolean obbMounted = false;

                        // マウント
                        final String[] obbPaths = new String[1];
                        // Single-element arrays let the mount callback hand its results back to
                        // this thread, and lock guards them.
                        final boolean[] obbMountedHolder = {false};
                        // The OBB is consulted only when there is no network; the latch is counted
                        // down on every branch (already mounted, mount callback, file missing), so
                        // the wait below can end early.
                        if (!ConnectivityManagerUtil.isConnected(context)) {
                            final CountDownLatch latch = new CountDownLatch(1);
                            final StorageManager storageManager = (StorageManager)activity.getSystemService(Context.STORAGE_SERVICE);
                            if (storageManager.isObbMounted(obbPath)) {
                                obbPaths[0] = storageManager.getMountedObbPath(obbPath);
                                latch.countDown();
                            } else if (new File(obbPath).exists()) {
                                storageManager.mountObb(obbPath, null, new OnObbStateChangeListener() {
                                    @Override
                                    public void onObbStateChange(String path, int state) {
                                        Activity act = activityRef.get();

                                        switch (state) {
                                            case MOUNTED:
                                                StorageManager manager = (StorageManager)act.getSystemService(Context.STORAGE_SERVICE);
                                                synchronized (lock) {
                                                    obbPaths[0] = manager.getMountedObbPath(path);
                                                    obbMountedHolder[0] = true;
                                                }
                                                latch.countDown();
                                                break;
                                            default:
                                                latch.countDown();
                                                break;
                                        }
                                    }
                                });
                            } else {
                                latch.countDown();
                            }
                            try {
                                // Waits at most 15 seconds; if the mount callback has not fired by
                                // then, jrtPath stays null and syncAll runs without it.
                                latch.await(1000 * 15, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            synchronized (lock) {
                                jrtPath = obbPaths[0];
                                obbMounted = obbMountedHolder[0];
                            }
                        }

                        try {
                            // syncAll receives the OBB mount path or null. Progress reaches the
                            // host only while the tutorial flag is set, and the Cancellable also
                            // trips when the connection drops.
                            downloadResult = ParameterLoader.syncAll(context, jrtPath,
                                    new GroupVersions.RefreshGroupsListener() {
                                @Override
                                public void onDownloadStart() {
                                    Activity act = activityRef.get();
                                    if (act != null && AppPrefs.isTopTutorial(act.getApplicationContext())) {
                                        postProgress(true, 0);
                                    }
                                }

                                @Override
                                public void onDownloadProgressUpdate(int progress) {
                                    Activity act = activityRef.get();
                                    if (act != null && AppPrefs.isTopTutorial(act.getApplicationContext())) {
                                        postProgress(false, progress);
                                    }
                                }
                            }, new Cancellable() {
                                @Override
                                public boolean isCancelled() {
                                    return cancelled || !ConnectivityManagerUtil.isConnected(getContext());
                                }
                            }, loadMode);
                            // 99 signals a completed download
                            downloadSuccess = downloadResult == 99;
                            // On success, the dialogs are closed on the UI thread and the
                            // dl_complete event is logged once.
                            if (downloadSuccess) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCompatActivity act = activityRef.get();
                                        if (act != null) {
                                            ProgressDialogs.dismissAll(act.getSupportFragmentManager());
                                        }
                                    }
                                });
                                EventLogSender.logEventOnce(context, "dl_complete", null, true);
                            }
                        } catch (AmazonClientException e) {
                            // A client error is printed and treated as a failed download, so
                            // downloadSuccess stays false.
                            e.printStackTrace();
                        }

                        // Only an OBB that this load mounted itself is unmounted, with force; one
                        // that was already mounted is left as it is.
                        if (obbMounted) {
                            StorageManager storageManager = (StorageManager)activity.getSystemService(Context.STORAGE_SERVICE);
                            storageManager.unmountObb(obbPath, true, new OnObbStateChangeListener() {
                                @Override public void onObbStateChange(String path, int state) {
                                }
                            });
                        }

                        // The update date advances when templates loaded before or this download
                        // succeeded; otherwise the load returns with downloadProgress set and the
                        // date unchanged, so the next load retries without waiting for the
                        // interval.
                        if (AppPrefs.isOnceTemplateLoaded(context) || downloadSuccess) {
                            AppPrefs.setLastUpdateJsonDate(context, now.getTime());
                        } else {
                            result.downloadProgress = downloadResult;
                            return result;
                        }
                    }

                    // A cancel seen here returns downloadProgress. Otherwise, notices are checked
                    // only for tutorial users, and favorites are synced only after a successful
                    // download.
                    if (!cancelled) {
                        if (!tutorialCompleted) {
                            result.hasNotices = ParameterLoader.getStartNoticeList(context).existsValidNotices(context);
                        }

                        if (downloadSuccess) {
                            final FavoriteList favoriteList = FavoriteList.getInstance(context);
                            favoriteList.syncWithVersions();
                        }
                    } else {
                        result.downloadProgress = downloadResult;
                        return result;
                    }
                }

                // Reached only when the update path runs to its end; once the renderer is
                // disabled, later loads take the else branch.
                listener.getRenderer().setDisabled(true);
            } finally {
                // Only loadMode 0 records the time and the final downloadResult on the renderer,
                // which is the last syncAll value or else loadMode.
                if (loadMode == 0) {
                    listener.getRenderer().setLastTime();
                    listener.getRenderer().lastUpdateResult = downloadResult;
                }
                listener.getRenderer().setUpdating(false);
            }
        } else {
            // No update is needed here. Outside the tutorial the host is refreshed and
            // displayNotices suppresses the notice check; during the tutorial or with
            // skipUpdateCheck, notices are checked when checkNotices asks for it.
            if (!skipUpdateCheck) {
                if (AppPrefs.isTopTutorial(context)) {
                    displayNotices = false;
                } else  {
                    displayNotices = true;
                    notifyListener();
                }
            } else {
                displayNotices = false;
            }
            if (checkNotices) {
                if (!displayNotices) {
                    result.hasNotices = ParameterLoader.getStartNoticeList(context).existsValidNotices(context);
                } else {
                    result.hasNotices = false;
                }
            }
        }

        // Both paths reach this point; the top cache is reloaded, and its bitmaps and list are
        // copied into the result before the last cancel check.
        final TopInfoCache cache = TopInfoCache.getInstanceWithReload(activity, true);

        result.bitmaps = cache.getBitmaps();
        result.topInfo = cache.getTopInfoList();

        // A cancel seen after the cache read yields null rather than a partial result.
        if (cancelled) {
            return null;
        }

        boolean review = false;
        final AppFlagList appFlagList = ParameterLoader.getAppFlagList(context);
        // A review is requested only when the flag list enables it and the stored review-message
        // version differs from the installed one. It is then set either by a pending on-top flag,
        // which is consumed here, or by a stored review date equal to today's calendar date, which
        // is cleared here.
        if (appFlagList != null && appFlagList.reviewEnable == 1) {
            String appVersionForMessage = AppPrefs.getReviewMessageAppVersionName(context);
            if (appVersionForMessage == null
                    || !appVersionForMessage.equals(PackageInfoUtil.getVersionName(context))) {
                if (AppPrefs.isReviewMessageOnTop(context)) {
                    AppPrefs.setReviewMessageOnTop(context, false);
                    review = true;
                }
                Date messageDate = AppPrefs.getReviewMessageDate(context);
                if (messageDate != null) {
                    final Calendar messageDateCal = Calendar.getInstance();
                    messageDateCal.setTime(messageDate);
                    final Calendar nowCal = Calendar.getInstance();
                    if (nowCal.get(Calendar.YEAR) == messageDateCal.get(Calendar.YEAR)
                            && nowCal.get(Calendar.MONTH) == messageDateCal.get(Calendar.MONTH)
                            && nowCal.get(Calendar.DAY_OF_MONTH) == messageDateCal.get(Calendar.DAY_OF_MONTH)) {
                        AppPrefs.clearReviewMessageDate(context);
                        review = true;
                    }
                }
            }
        }
        if (review) {
            final ReviewParam reviewParam = ParameterLoader.getReviewParam(context);
            final ReviewParam.TypeData type2 = reviewParam.type2;
            final String alertTitle = type2.alertTitle;
            final String alertMessage = type2.alertMessage;
            final String alertOKButton = type2.alertOKButton;
            final String alertLaterButton = type2.alertLaterButton;
        }
        result.reviewRequested = review;

        boolean showSurveyImg = false;
        // The survey is considered only when no review is requested, the current survey is
        // unfinished and the user ordered, or saved at least twice, after the top review message.
        // It shows if never shown or shown 24 or more whole hours ago; 23.9 hours truncates to 23
        // and gives no survey.
        if (!result.reviewRequested) {
            boolean surveyEnable = !AppPrefs.isSurveyFinishedCurrent(context);
            if(surveyEnable) {
                if(AppPrefs.isOnceOrderedAfterTopReviewMessage(context)
                        || AppPrefs.getSaveCountAfterTopReviewMessage(context) >= 2) {
                    Date lastShownDate = AppPrefs.getSurveyMessageShownDateCurrent(context);
                    if (lastShownDate != null) {
                        Date today = Calendar.getInstance().getTime();
                        long intervalHours = (today.getTime() - lastShownDate.getTime()) / (1000 * 60 * 60);
                        showSurveyImg = intervalHours >= 24;
                    } else {
                        showSurveyImg = true;
                    }
                }
            }
        }
        result.showReview = showSurveyImg;

        final TutorialParam tutorialParam = ParameterLoader.getTutorialParam(context);
        // When the tutorial param is missing or disabled, the alert flag is set so the tutorial
        // stays off; otherwise it shows until that flag is set.
        if (tutorialParam != null && tutorialParam.enable == 1) {
            result.showTutorial = !AppPrefs.isTopYouTubeTutorialAlert(context);
        } else {
            result.showTutorial = false;
            AppPrefs.setTopYouTubeTutorialAlert(context, true);
        }

        final OrderStatusFacade orderStatusFacade = new OrderStatusFacade(context);
        // hasIdentifier becomes true when findAllOrderStatuses("identifier") returns any entry;
        // otherwise it keeps its default of false.
        if (orderStatusFacade.findAllOrderStatuses("identifier").size() != 0) {
            result.hasIdentifier = true;
        }
        // Runs on every load that reaches the end, whichever path was taken.
        NotificationStore.getInstance(getContext()).cancelDisabledNotifications();

        return result;
    }

    @Override
    protected boolean onCancelLoad() {
        // The flag is set only when the base class reports that the load was actually cancelled.
        boolean cancel = super.onCancelLoad();
        if (cancel) {
            cancelled = true;
        }
        return cancel;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public void onCanceled(TopInfoResult data) {
    }
}
