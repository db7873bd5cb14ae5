/*
 * Keeps local template files in step with S3: it reads a JSON map of template name to version,
 * downloads and unzips template base zips, and fetches each template's sample JSON. Each download
 * routine starts one thread per template and uses a Semaphore of seven permits, acquired on the
 * calling thread, to cap how many run at once. A CountDownLatch sized to the work list makes the
 * caller wait, and each worker counts it down in a finally block. Per-template outcomes go into a
 * caller-supplied map keyed by template name, progress goes to an optional listener, and loaded
 * versions are stored in AppPrefs.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;
import android.content.res.Resources;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import io.fogl.nenga.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.amazonaws.S3Util;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.files.TemplateConfigs;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.storage.StreamUtil;
import jp.co.pridavia.yearcard.util.zip.ZipUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateVersions {
    /**
     * Outcome of one template's base check. It is created either on the calling thread, for
     * templates that need no download, or inside a worker thread once the unzip succeeds.
     */
    static public class RefreshTemplateBaseResultItem {
        public boolean needUpdate; // このテンプレートがサーバーに存在するが、ローカルに無いか、ローカルの方が古い
        public boolean updateSuccessIfNeed; // needUpdate==trueのときは、updateが無事に終わればtrueになる。

        /**
         * Success means nothing had to be fetched or the fetch completed. For example,
         * needUpdate=true with updateSuccessIfNeed=false gives false, while needUpdate=false gives
         * true whatever the second flag holds.
         */
        public boolean isSuccess() {
            return (!needUpdate || updateSuccessIfNeed);
        }
    }

    /**
     * Callbacks may arrive on worker threads, but the calls inside workers are made while holding
     * a shared lock, so two workers never report at the same moment. Percentages lie in 0..100. In
     * downloadTemplatesBaseIfNeedFromDownloadInfo the start callback fires once per template whose
     * base is missing; the other two routines fire it once per run.
     */
    public interface RefreshTemplatesListener {
        void onDownloadTemplatesZipStart();
        void onDownloadTemplatesProgressUpdate(int percentage);
    }

    /**
     * Used three ways: formatted into the S3 key through s3_path_templates, as the bundled asset
     * path under templates/, and as the local saved copy in the templates directory.
     */
    static final String JSON_FILE_NAME = "TemplateVersions.json";
    /**
     * Number of Semaphore permits. The eighth acquire blocks the calling loop until some running
     * worker releases its permit.
     */
    static final int UPDATE_TEMPLATES_THREAD_COUNT = 7;

    /**
     * Template name to version number. It stays null when fromJson hits a JSONException.
     */
    public Map<String, Integer> versionMap;

    /**
     * Walks every top-level key and reads its value with getInt. If any value cannot be read as an
     * int, the exception is printed and the returned object keeps versionMap null; no partial map
     * is assigned.
     */
    public static TemplateVersions fromJson(JSONObject json) {

        TemplateVersions tv = new TemplateVersions();

        try {
            Iterator<String> keys = json.keys();
            // The map is filled in a local variable and assigned only after the loop finishes, so
            // a failure midway never leaves a half-filled map on the object.
            Map<String, Integer> versionMap_ = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                versionMap_.put(key, json.getInt(key));
            }
            tv.versionMap = versionMap_;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tv;
    }

    /**
     * The S3 key comes from the same file_name_template_base_no_zip resource that the download
     * routine later uses for the local zip name. As a result, the remote key and the local file
     * name match for a given template id.
     */
    public static TemplateDownloadInfo createDownloadInfo(Context context, String templateName) {
        String sBucketName = S3Util.getBucketPath(S3Util.BucketType.JSON_TEMPLATES_BASES);
        String templateId = ChildCategoryList.getTemplateIdFromName(templateName);
        String sFileName = context.getResources().getString(R.string.file_name_template_base_no_zip, templateId);
        return TemplateDownloadInfo.createS3Info(sBucketName, sFileName, templateId);
    }

    /**
     * Refreshes the group data first. Cancellation is checked only after that step, so a cancelled
     * run can still perform the group refresh. onlyTemplateNameList must be non-null here because
     * downloadTemplatesBaseIfNeed iterates it directly.
     */
    public static void refreshTemplateBaseIfNeed(final Context context,
                                                 final List<String> onlyTemplateNameList,
                                                 Map<String, RefreshTemplateBaseResultItem> resultMap,
                                                 final RefreshTemplatesListener listener,
                                                 Cancellable cancelledProvider) {
        GroupVersions.refreshGroupsIfNeed(context, null, cancelledProvider);
        if (cancelledProvider != null && cancelledProvider.isCancelled()) {
            return;
        }
        downloadTemplatesBaseIfNeed(context, onlyTemplateNameList, resultMap, listener, cancelledProvider);
    }

    /**
     * Same order as refreshTemplateBaseIfNeed: groups first, then one cancellation check, then the
     * download pass over the prepared download infos.
     */
    public static void refreshTemplateBaseIfNeedFromDownloadInfo(final Context context,
                                                                 List<TemplateDownloadInfo> downloadInfos,
                                                                 Map<String, RefreshTemplateBaseResultItem> resultMap,
                                                                 final RefreshTemplatesListener listener,
                                                                 Cancellable cancelledProvider) {
        GroupVersions.refreshGroupsIfNeed(context, null, cancelledProvider);
        if (cancelledProvider != null && cancelledProvider.isCancelled()) {
            return;
        }
        downloadTemplatesBaseIfNeedFromDownloadInfo(context, downloadInfos, resultMap, listener, cancelledProvider);
    }

    /**
     * Single-template convenience wrapper. It builds a one-element list and runs the same threaded
     * download path.
     */
    public static void downloadTemplateBaseIfNeed(final Context context, String templateName,
                                                   Map<String, RefreshTemplateBaseResultItem> resultMap, final RefreshTemplatesListener listener,
                                                   Cancellable cancelledProvider) {
        List<String> templateNames = new ArrayList<>();
        templateNames.add(templateName);
        downloadTemplatesBaseIfNeed(context, templateNames, resultMap, listener, cancelledProvider);
    }

    /**
     * Converts each name into an S3 download info, keeping the list order, and delegates to the
     * info-based routine.
     */
    public static void downloadTemplatesBaseIfNeed(Context context,
                                                   List<String> onlyTemplateNameList,
                                                   Map<String, RefreshTemplateBaseResultItem> resultMap,
                                                   RefreshTemplatesListener listener,
                                                   Cancellable cancelledProvider) {

        List<TemplateDownloadInfo> list = new ArrayList<>();
        for (String name : onlyTemplateNameList) {
            list.add(createDownloadInfo(context, name));
        }

        downloadTemplatesBaseIfNeedFromDownloadInfo(context,
                list, resultMap, listener, cancelledProvider);
    }

    /**
     * A template is downloaded only when its unpacked base path is absent from the templates
     * directory; no version comparison is made here. Missing bases are fetched, unzipped and
     * recorded with needUpdate=true. Present ones are recorded at once with needUpdate=false. The
     * method waits for every worker before returning, unless it is cancelled between thread
     * starts.
     */
    public static void downloadTemplatesBaseIfNeedFromDownloadInfo(final Context context, List<TemplateDownloadInfo> downloadInfos,
                                                                   Map<String, RefreshTemplateBaseResultItem> resultMap,
                                                                   RefreshTemplatesListener listener,
                                                                   Cancellable cancelledProvider) {

        // One client instance is shared by every worker thread started below.
        AmazonS3 s3Client = S3Util.createS3Client(context);
        // Connectivity is sampled once for the whole run. When offline, workers skip the fetch and
        // only unzip a zip that is already on disk.
        final boolean networkConnected = ConnectivityManagerUtil.isConnected(context);
        final boolean[] hasRefreshFail = new boolean[]{false};

        int refreshThreadCount;
        refreshThreadCount = UPDATE_TEMPLATES_THREAD_COUNT;
        final Semaphore semaphore = new Semaphore(refreshThreadCount);
        final int needRefreshNameListCount = downloadInfos.size();
        // The latch counts every entry, including ones skipped because the base already exists;
        // the skip branch counts those down itself, so await can reach zero.
        final CountDownLatch countDownLatch = new CountDownLatch(needRefreshNameListCount);

        final Object locker = new Object();

        for (TemplateDownloadInfo downloadInfo : downloadInfos) {
            final String templatesBucketName = downloadInfo.getBase();
            final String templateId = downloadInfo.getTemplateID();
            // The result map is keyed by this derived common name, which can differ from the name
            // a caller passed in.
            final String templateName = ParameterLoader.getCommonTemplateName(context, templateId);
            Resources resources = context.getResources();
            final String s3TemplateBasesZipPath = downloadInfo.getName();
            // The zip and the unpacked base sit side by side in the templates directory. The zip
            // name comes from the resource with the _zip suffix.
            final String localTemplateBasesZipPath = DirectoryPaths.getTemplatesDir(context) + File.separator
                    + resources.getString(R.string.file_name_template_base_no_zip, templateId);
            final String localTemplateBasePath = DirectoryPaths.getTemplatesDir(context) + File.separator
                    + resources.getString(R.string.file_name_template_base_no, templateId);

            // An existing unpacked base is treated as up to date, whatever version it has.
            if (!new File(localTemplateBasePath).exists()) {

                if (listener != null) {
                    listener.onDownloadTemplatesZipStart();
                }

                boolean semaphoreAcquired;
                try {
                    // Blocks the loop while seven workers hold permits. If interrupted, the worker
                    // still starts but without a permit, and the recorded flag stops it from
                    // releasing one it never took; otherwise the permit count would grow.
                    semaphore.acquire();
                    semaphoreAcquired = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    semaphoreAcquired = false;
                }
                final boolean finalSemaphoreAcquired = semaphoreAcquired;

                // Thread for zip file download of this template
                Runnable downloadZipTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (networkConnected) {
                                S3Object s3TemplateObject;
                                try {
                                    // On a client error the return happens inside the outer try,
                                    // so the finally block still counts down the latch and
                                    // releases the permit. No result entry is added for this
                                    // template.
                                    s3TemplateObject = s3Client.getObject(new GetObjectRequest(
                                            templatesBucketName, s3TemplateBasesZipPath));
                                } catch (AmazonClientException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                // The object's content stream is closed before leaving, so the
                                // fetched response is not left open.
                                if (cancelledProvider != null && cancelledProvider.isCancelled()) {
                                    try {
                                        s3TemplateObject.getObjectContent().close();
                                    } catch (IOException e) {
                                    }
                                    return;
                                }

                                InputStream in = null;

                                try {
                                    in = s3TemplateObject.getObjectContent();
                                    StreamUtil.copyStreamToPath(in, localTemplateBasesZipPath);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failed copy removes the partial zip, so the exists check
                                    // below does not unzip a truncated file; the template is then
                                    // marked as failed.
                                    new File(localTemplateBasesZipPath).delete();
                                } finally {
                                    try {
                                        if (in != null) {
                                            in.close();
                                        }
                                    } catch (IOException e) {
                                    }
                                }
                            }

                            // unzip
                            String templatesDirPath = DirectoryPaths.getTemplatesDir(context);
                            // Creates the templates directory if needed, since unzip writes into
                            // it.
                            new File(templatesDirPath).mkdir();
                            // This also covers the offline case: a zip left from an earlier run is
                            // unzipped even though nothing was fetched now.
                            if (new File(localTemplateBasesZipPath).exists()) {

                                ZipUtil.unzip(localTemplateBasesZipPath, templatesDirPath);
                                RefreshTemplateBaseResultItem resultItem = new RefreshTemplateBaseResultItem();
                                resultItem.needUpdate = true;
                                resultItem.updateSuccessIfNeed = true;
                                resultMap.put(templateName, resultItem);
                            } else {
                                synchronized (locker) {
                                    hasRefreshFail[0] = true;
                                }
                            }
                        } finally {
                            // 最後に必ず、semaphoreで確保したスレッドの開放を行う
                            countDownLatch.countDown();
                            if (finalSemaphoreAcquired) {
                                semaphore.release();
                            }

                            synchronized (locker) {
                                if (listener != null) {
                                    // (テンプレートの総数 - 残りのスレッド数) * 100 / テンプレートの総数 を計算する
                                    int perc = (int) ((downloadInfos.size() - countDownLatch.getCount()) * 100L / downloadInfos.size());
                                    listener.onDownloadTemplatesProgressUpdate(perc);
                                }
                            }
                        }
                    }
                };

                Thread thread = new Thread(downloadZipTask);
                thread.start();
                // Cancellation is checked after each thread start; returning here skips the await,
                // and threads already started keep running.
                if (cancelledProvider != null && cancelledProvider.isCancelled()) {
                    return;
                }
            } else {
                // Templates already present count as finished immediately on the calling thread,
                // so progress can advance before any worker completes.
                countDownLatch.countDown();

                synchronized (locker) {
                    if (listener != null) {
                        // (テンプレートの総数 - 残りのスレッド数) * 100 / テンプレートの総数 を計算する
                        int perc = (int) ((downloadInfos.size() - countDownLatch.getCount()) * 100L / downloadInfos.size());
                        listener.onDownloadTemplatesProgressUpdate(perc);
                    }
                }
                RefreshTemplateBaseResultItem resultItem = new RefreshTemplateBaseResultItem();
                resultItem.needUpdate = false;
                resultItem.updateSuccessIfNeed = true;
                resultMap.put(templateName, resultItem);
            }
        }

        // 全てのスレッドのcountDownが終わるまで待つ
        try {
            // Waits until every entry, whether skipped or downloaded, has counted down. An
            // interrupt ends the wait early and is swallowed.
            countDownLatch.await();
        } catch (InterruptedException e) {
        }

    }

    /**
     * Reads the template version JSON from S3, or from the bundled asset when offline. It selects
     * templates whose base-loaded version in AppPrefs is greater than the installed version,
     * downloads and unzips their base zips, then stores the server version as the new base-loaded
     * version. A null name list means every template in the JSON is checked.
     */
    public static void refreshTemplateBaseIfNeedOld(Context context,
                                                 List<String> onlyTemplateNameList,    // nullのときは全てのテンプレートをチェック
                                                 Map<String, RefreshTemplateBaseResultItem> resultMap,
                                                 RefreshTemplatesListener listener,
                                                 Cancellable cancelledProvider) {
        String templatesBucketName = S3Util.getBucketPath(S3Util.BucketType.JSON_TEMPLATES);
        String templatesBasesBucketName = S3Util.getBucketPath(S3Util.BucketType.JSON_TEMPLATES_BASES);
        AmazonS3 s3Client = S3Util.createS3Client(context);
        Resources res = context.getResources();
        final boolean networkConnected = ConnectivityManagerUtil.isConnected(context);

        JSONObject templateVersionsJson;
        {
            if (networkConnected) {
                String s3FilePath = res.getString(R.string.s3_path_templates, JSON_FILE_NAME);
                // This fetch is not wrapped in a try, so an AmazonClientException here reaches the
                // caller.
                S3Object s3Object = s3Client.getObject(new GetObjectRequest(templatesBucketName, s3FilePath));

                if (cancelledProvider != null && cancelledProvider.isCancelled()) {
                    try {
                        s3Object.getObjectContent().close();
                    } catch (IOException e) {
                    }
                    return;
                }

                InputStream in = null;
                byte[] bytes;
                try {
                    in = s3Object.getObjectContent();
                    // The whole body is read into memory so the S3 stream is closed before parsing
                    // begins. An IOException ends the refresh with the result map untouched.
                    bytes = StreamUtil.readAllBytes(in);
                } catch (IOException e) {
                    e.printStackTrace();
                    bytes = null;
                    return;
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                    }
                }
                in = new ByteArrayInputStream(bytes);
                try {
                    templateVersionsJson = JsonUtils.readJsonStream(in);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                    }
                }

                // An unparsable body ends the refresh before any template is examined.
                if (templateVersionsJson == null) {
                    return;
                }

            } else {
                String path = "templates/" + JSON_FILE_NAME;
                // Offline runs compare against the version file bundled in the app's assets.
                templateVersionsJson = JsonUtils.readAssetJson(context, path);
            }
        }

        if (cancelledProvider != null && cancelledProvider.isCancelled()) {
            return;
        }

        TemplateVersions versions = TemplateVersions.fromJson(templateVersionsJson);

        if (cancelledProvider != null && cancelledProvider.isCancelled()) {
            return;
        }

        Set<Map.Entry<String, Integer>> entrySet = versions.versionMap.entrySet();
        List<String> needRefreshNameList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : entrySet) {
            String templateName = entry.getKey();
            // Templates missing from the server JSON are never examined, even if they appear in
            // the filter list.
            if (onlyTemplateNameList != null && !onlyTemplateNameList.contains(templateName)) {
                continue;
            }
            final String templateId = ChildCategoryList.getTemplateIdFromName(templateName);
            int localTemplateBasesVersion = AppPrefs.getBaseLoadedTemplateVersion(context, templateId);
            int installedTemplateVersion = AppPrefs.getLoadedTemplateVersion(context, templateId);
            // Example: a base-loaded version of 5 with an installed version of 3 queues the
            // template; with 3 and 3 it is skipped.
            if (localTemplateBasesVersion > installedTemplateVersion) {
                needRefreshNameList.add(templateName);
                RefreshTemplateBaseResultItem resultItem = new RefreshTemplateBaseResultItem();
                resultItem.needUpdate = true;
                // updateSuccessIfNeed stays false until a worker replaces this entry after a
                // successful unzip, so isSuccess reports false for a failed download.
                resultMap.put(templateName, resultItem);
            } else {
                RefreshTemplateBaseResultItem resultItem = new RefreshTemplateBaseResultItem();
                resultItem.needUpdate = false;
                resultMap.put(templateName, resultItem);
            }
        }

        final boolean[] hasRefreshFailRef = new boolean[]{false};
        // With nothing to refresh, the method returns before notifying the listener or creating
        // any threads.
        if (needRefreshNameList.size() == 0) {
            return;
        } else {
            if (listener != null) {
                listener.onDownloadTemplatesZipStart();
            }
        }

        // loop for thread
        final int needRefreshNameListCount = needRefreshNameList.size();
        final Semaphore semaphore = new Semaphore(UPDATE_TEMPLATES_THREAD_COUNT);
        final CountDownLatch countDownLatch = new CountDownLatch(needRefreshNameListCount);
        // Shared counter of finished workers. It is read and incremented only under locker.
        final int[] finishedTasks = {0};
        final Object locker = new Object();

        for (final String templateName : needRefreshNameList) {
            final String templateId = ChildCategoryList.getTemplateIdFromName(templateName);
            Resources resources = context.getResources();
            final String s3TemplateBasesZipPath = resources.getString(R.string.file_name_template_base_no_zip, templateId);
            final String localTemplateBasesZipPath = DirectoryPaths.getTemplatesDir(context) + File.separator
                    + resources.getString(R.string.file_name_template_base_no_zip, templateId);

            boolean semaphoreAcquired;
            try {
                semaphore.acquire();
                semaphoreAcquired = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                semaphoreAcquired = false;
            }
            final boolean finalSemaphoreAcquired = semaphoreAcquired;

            // Looked up on the calling thread before the worker starts. A null value means the
            // worker unzips but skips both the version write and the result update.
            final Integer serverTemplateVersion = versions.versionMap.get(templateName);

            // Thread for zip file in this template
            Runnable task = new Runnable() {
                @Override
                public void run() {

                    try {
                        if (networkConnected) {
                            S3Object s3TemplateObject;
                            try {
                                s3TemplateObject = s3Client.getObject(new GetObjectRequest(
                                        templatesBasesBucketName, s3TemplateBasesZipPath));
                            } catch (AmazonClientException e) {
                                e.printStackTrace();
                                // This return still passes through the finally block below, so the
                                // permit and latch are released.
                                return;
                            }

                            if (cancelledProvider != null && cancelledProvider.isCancelled()) {
                                return;
                            }

                            InputStream in = null;

                            try {
                                in = s3TemplateObject.getObjectContent();
                                StreamUtil.copyStreamToPath(in, localTemplateBasesZipPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            } finally {
                                try {
                                    if (in != null) {
                                        in.close();
                                    }
                                } catch (IOException e) {
                                }
                            }
                        }

                        // unzip
                        String templatesDirPath = DirectoryPaths.getTemplatesDir(context);
                        new File(templatesDirPath).mkdir();
                        // Recomputed inside the worker from the captured name; it holds the same
                        // id as the outer variable.
                        String templateId = ChildCategoryList.getTemplateIdFromName(templateName);
                        if (new File(localTemplateBasesZipPath).exists()) {
                            ZipUtil.unzip(localTemplateBasesZipPath, templatesDirPath);
                            if (serverTemplateVersion != null) {
                                // The server version becomes the base-loaded version, which the
                                // selection rule above compares on the next run.
                                AppPrefs.setBaseLoadedTemplateVersion(context, templateId, serverTemplateVersion);

                                RefreshTemplateBaseResultItem resultItem = new RefreshTemplateBaseResultItem();
                                resultItem.needUpdate = true;
                                resultItem.updateSuccessIfNeed = true;
                                resultMap.put(templateName, resultItem);
                            }
                        } else {
                            synchronized (locker) {
                                hasRefreshFailRef[0] = true;
                            }
                        }

                    } finally {

                        // 最後に必ず、semaphoreで確保したスレッドの開放を行う
                        synchronized (locker) {
                            finishedTasks[0]++;
                            if (listener != null) {
                                // Progress is reported after the counter is incremented, so with
                                // 4 templates the callbacks report 25, 50, 75 and 100.
                                listener.onDownloadTemplatesProgressUpdate(finishedTasks[0] * 100 / needRefreshNameListCount);
                            }
                        }
                        // Release happens after the progress call and outside the lock, so a
                        // waiting loop iteration cannot start a new worker while the lock is held.
                        if (finalSemaphoreAcquired) {
                            semaphore.release();
                        }
                        // Counting down last means await returns only after this worker's progress
                        // callback has finished.
                        countDownLatch.countDown();
                    }

                }
            };

            Thread thread = new Thread(task);
            thread.start();
            if (cancelledProvider != null && cancelledProvider.isCancelled()) {
                return;
            }

        }

        // 全てのスレッドのcountDownが終わるまで待つ
        try {
            // Waits for every queued template. An interrupt ends the wait early without notice.
            countDownLatch.await();
        } catch (InterruptedException e) {
        }

    }

    /**
     * Compares each server version with the highest of the base-loaded, sample-loaded and locally
     * saved versions. It queues templates that are newer on the server or have no matching entry
     * in the templates directory, and fetches each queued template's sample JSON on its own
     * thread. The fetched version JSON is saved locally only if no worker reported a failure.
     */
    public static void refreshTemplateSamplesIfNeed(final Context context, AmazonS3 s3Client, final String templatesBucketName, final String templateSamplesBucket, final String obbMountPath,
                                                    RefreshTemplatesListener listener,
                                                    Cancellable cancelledProvider) {
        Resources res = context.getResources();
        final boolean networkConnected = ConnectivityManagerUtil.isConnected(context);

        JSONObject templateVersionsJson;
        byte[] bytes;
        {
            if (networkConnected) {
                {
                    String s3FilePath = res.getString(R.string.s3_path_templates, JSON_FILE_NAME);
                    // Not wrapped in a try, so an AmazonClientException from this fetch reaches
                    // the caller.
                    S3Object s3Object = s3Client.getObject(new GetObjectRequest(templatesBucketName, s3FilePath));

                    if (cancelledProvider != null && cancelledProvider.isCancelled()) {
                        return;
                    }

                    InputStream in = null;
                    try {
                        in = s3Object.getObjectContent();
                        // The raw bytes are kept past parsing so the same content can be written
                        // to the local copy once every worker succeeds.
                        bytes = StreamUtil.readAllBytes(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                        bytes = null;
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                    in = new ByteArrayInputStream(bytes);
                    try {
                        templateVersionsJson = JsonUtils.readJsonStream(in);
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                    if (templateVersionsJson == null) {
                        return;
                    }
                }
            } else {
                String path = "templates/" + JSON_FILE_NAME;
                templateVersionsJson = JsonUtils.readAssetJson(context, path);
                // Null bytes mark the offline path; the save step below then copies the bundled
                // asset instead.
                bytes = null;
            }
        }

        if (cancelledProvider != null && cancelledProvider.isCancelled()) {
            return;
        }

        final TemplateVersions serverVersions = TemplateVersions.fromJson(templateVersionsJson);
        // The previously saved version JSON, written only after an earlier fully successful run.
        // When it is absent, only the AppPrefs versions count.
        final JSONObject localJsonObject = TemplateConfigs.loadTemplateConfig(context, JSON_FILE_NAME);
        final Map<String, Integer> localVersionMap = (localJsonObject != null ? TemplateVersions.fromJson(localJsonObject).versionMap : null);

        String templatesDirPath = DirectoryPaths.getTemplatesDir(context);
        // File.list returns null when the directory is missing. The empty-array fallback then
        // makes every template look absent, so all of them are queued.
        String[] templateList = new File(templatesDirPath).list();
        if (templateList == null) {
            templateList = new String[0];
        }

        if (cancelledProvider != null && cancelledProvider.isCancelled()) {
            return;
        }

        Set<Map.Entry<String, Integer>> entrySet = serverVersions.versionMap.entrySet();
        List<String> needRefreshNameList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : entrySet) {
            final String templateName = entry.getKey();
            final String templateId = ChildCategoryList.getTemplateIdFromName(templateName);
            // Unboxed from the parsed map. Every value there was read with getInt, so none is
            // null.
            int serverTemplateVersion = entry.getValue();
            Integer localTemplateVersion = (localVersionMap != null ? localVersionMap.get(templateName) : null);
            int localTemplateBasesVersion = AppPrefs.getBaseLoadedTemplateVersion(context, templateId);
            int localTemplateSamplesVersion = AppPrefs.getSampleLoadedTemplateVersion(context, templateId);
            // Example: server 4 with base 3, sample 2 and saved JSON 4 gives a maximum of 4, so
            // the version rule does not queue the template and the file check decides instead.
            int maxLoadedVersion = Math.max(localTemplateBasesVersion, localTemplateSamplesVersion);
            if (localTemplateVersion != null) {
                maxLoadedVersion = Math.max(maxLoadedVersion, localTemplateVersion);
            }
            if (serverTemplateVersion > maxLoadedVersion) {
                needRefreshNameList.add(templateName);
            } else {
                // ローカルにテンプレートのファイルが無ければ取得し直す
                final String templateSamplePath = res.getString(R.string.file_name_template_sample_no, templateId);
                boolean found = false;
                for (String templateName2 : templateList) {
                    // A directory entry matching either the template name or its sample directory
                    // name counts as present.
                    if (templateName2.equals(templateName) || templateName2.equals(templateSamplePath)) {
                        found = true;
                    }
                }
                if (!found) {
                    needRefreshNameList.add(templateName);
                }
            }
        }

        final String localTemplateJsonPath = DirectoryPaths.getTemplatesDir(context) + File.separator + TemplateVersions.JSON_FILE_NAME;
        final boolean[] hasRefreshFailRef = new boolean[]{false};

        // Notified once for the whole batch, and only when at least one template is queued.
        if (needRefreshNameList.size() != 0) {
            if (listener != null) {
                listener.onDownloadTemplatesZipStart();
            }
        }

        // loop for thread
        final int needRefreshNameListCount = needRefreshNameList.size();
        final Semaphore semaphore = new Semaphore(UPDATE_TEMPLATES_THREAD_COUNT);
        // With an empty queue the latch starts at zero, await returns at once, and the version
        // JSON is saved straight away.
        final CountDownLatch countDownLatch = new CountDownLatch(needRefreshNameListCount);
        final int[] finishedTasks = {0};
        final Object locker = new Object();

        for (final String templateName : needRefreshNameList) {
            boolean semaphoreAcquired;
            try {
                semaphore.acquire();
                semaphoreAcquired = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                semaphoreAcquired = false;
            }
            final boolean finalSemaphoreAcquired = semaphoreAcquired;

            final Integer serverTemplateVersion = serverVersions.versionMap.get(templateName);

            // Thread for zip file in this template
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // A fresh downloader per thread. Every concurrency object handed to it
                    // (semaphore, latch, counter, lock and failure flag) is shared across all
                    // workers of this run.
                    TemplateSamplesDownloader templateDownloader = new TemplateSamplesDownloader(context, templateName);


                    templateDownloader.s3 = s3Client;
                    templateDownloader.templatesBucketName = templatesBucketName;
                    templateDownloader.templateSamplesBucketName = templateSamplesBucket;
                    templateDownloader.obbMountPath = obbMountPath;
                    templateDownloader.listener = listener;
                    templateDownloader.cancelledProvider =  cancelledProvider;
                    templateDownloader.needRefreshNameListCount = needRefreshNameListCount;
                    templateDownloader.semaphore = semaphore;
                    templateDownloader.countDownLatch = countDownLatch;
                    templateDownloader.progressIndexArray = finishedTasks;
                    templateDownloader.locker = locker;
                    templateDownloader.finalSemaphoreAcquired = finalSemaphoreAcquired;
                    templateDownloader.remoteTemplateVersion = serverTemplateVersion;
                    templateDownloader.networkConnected = networkConnected;
                    templateDownloader.hasRefreshFailArray = hasRefreshFailRef;

                    templateDownloader.downloadOnlyJson();
                }
            };

            Thread thread = new Thread(task);
            thread.start();
            if (cancelledProvider != null && cancelledProvider.isCancelled()) {
                return;
            }
        }

        // 全てのスレッドのcountDownが終わるまで待つ
        try {
            // Workers report their failures through hasRefreshFailRef, which is read only after
            // this wait.
            countDownLatch.await();
        } catch (InterruptedException e) {
        }

        if (!hasRefreshFailRef[0]) {

            // テンプレート更新が全て成功した場合のみ、JSONをローカルに保存する
            InputStream in = null;
            try {
                in = bytes == null ? res.getAssets().open("templates/TemplateVersions.json") : new ByteArrayInputStream(bytes);
                StreamUtil.copyStreamToPath(in, localTemplateJsonPath);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
            }

            // テンプレート取得がエラー終了しない場合は、最初のテンプレートのロードは1回は行い終わったことにする
            AppPrefs.setOnceTemplateLoaded(context, true);
        }
    }

    /**
     * Per-template worker for the samples pass. The caller fills its fields directly after
     * construction, and downloadOnlyJson must run only after that, because it uses the shared
     * semaphore, latch, lock and counters.
     */
    private static class TemplateSamplesDownloader {
        Context context;
        String templateName;

        String s3TemplateBasesZipPath;
        String localTemplateZipPath;
        String localTemplateBasesZipPath;
        String localTemplateSamplesZipPath;
        String s3TemplateSamplesZipPath;

        String obbMountPath;
        AmazonS3 s3;
        String templatesBucketName;
        String templateSamplesBucketName;
        RefreshTemplatesListener listener;
        Cancellable cancelledProvider;
        /**
         * Divisor for progress percentages. It is the size of the whole queued list, not just this
         * template.
         */
        int needRefreshNameListCount;
        Semaphore semaphore;
        CountDownLatch countDownLatch;
        /**
         * One-element array used as a counter shared by all workers, guarded by locker.
         */
        int[] progressIndexArray;
        Object locker;
        /**
         * True only if the caller obtained a permit for this worker, so release matches acquire.
         */
        boolean finalSemaphoreAcquired;
        Integer remoteTemplateVersion;
        boolean networkConnected;
        /**
         * Shared failure flag. Any worker sets it under locker, and the caller reads it after
         * await.
         */
        boolean[] hasRefreshFailArray;

        TemplateSamplesDownloader(Context context, String templateName) {

            this.context = context;
            setTemplateName(templateName);
        }

        /**
         * Derives the S3 keys and local zip paths from the template id through the same string
         * resources the base routines use.
         */
        void setTemplateName(String templateName) {
            this.templateName = templateName;
            Resources resources = context.getResources();
            final String templateId = ChildCategoryList.getTemplateIdFromName(templateName);
            s3TemplateBasesZipPath = resources.getString(R.string.file_name_template_base_no_zip, templateId);
            s3TemplateSamplesZipPath = resources.getString(R.string.file_name_template_sample_no_zip, templateId);
            localTemplateZipPath = DirectoryPaths.getTemplatesDir(context) + File.separator + templateName + ".zip";
            localTemplateBasesZipPath = DirectoryPaths.getTemplatesDir(context) + File.separator
                    + resources.getString(R.string.file_name_template_base_no_zip, templateId);
            localTemplateSamplesZipPath = DirectoryPaths.getTemplatesDir(context) + File.separator
                    + resources.getString(R.string.file_name_template_sample_no_zip, templateId);
        }

        /**
         * Fetches one sample JSON from the samples bucket at <sample dir>/<sample json> and writes
         * it to the same relative path under the templates directory. It then removes the
         * template's cached bitmap file and records the server version as the sample-loaded
         * version. The finally block always reports progress, releases the permit and counts down
         * the latch.
         */
        private void downloadOnlyJson() {
            try {
                String templatesDirPath = DirectoryPaths.getTemplatesDir(context);
                File templatesDir = new File(templatesDirPath);
                if (!templatesDir.exists()) {
                    templatesDir.mkdir();
                }

                if (networkConnected) {
                    Resources resources = context.getResources();
                    final String templateId = ChildCategoryList.getTemplateIdFromName(templateName);
                    // The key is the sample directory name joined to the sample JSON file name,
                    // both formatted with the template id.
                    String s3TemplateSamplePath = resources.getString(R.string.file_name_template_sample_no, templateId)
                            + File.separator + resources.getString(R.string.file_name_template_sample_no_json, templateId);

                    final String s3SamplesBucketPath = templateSamplesBucketName;

                    S3Object s3TemplateObject;
                    try {
                        // A failed fetch marks the whole run as failed, which stops the caller
                        // from saving the version JSON.
                        s3TemplateObject = s3.getObject(new GetObjectRequest(s3SamplesBucketPath, s3TemplateSamplePath));
                    } catch (AmazonClientException e) {
                        e.printStackTrace();
                        synchronized (locker) {
                            hasRefreshFailArray[0] = true;
                        }
                        return;
                    }

                    if (cancelledProvider != null && cancelledProvider.isCancelled()) {
                        return;
                    }

                    String localTemplatesJsonPath = templatesDirPath + File.separator
                            + resources.getString(R.string.file_name_template_sample_no, templateId) + File.separator
                            + resources.getString(R.string.file_name_template_sample_no_json, templateId);
                    // mkdir creates only the last directory level, and the templates directory was
                    // created above.
                    new File(localTemplatesJsonPath).getParentFile().mkdir();

                    InputStream in = null;
                    boolean copied = false;

                    try {
                        in = s3TemplateObject.getObjectContent();
                        StreamUtil.copyStreamToPath(in, localTemplatesJsonPath);
                        copied = true;

                        // Runs only after the copy succeeded; a failed copy jumps to the catch
                        // block and leaves the cached file in place.
                        TemplateBitmapLoader.deleteCachedFile(context, templateName);

                    } catch (IOException e) {
                        e.printStackTrace();
                        synchronized (locker) {
                            hasRefreshFailArray[0] = true;
                        }
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                        }

                        // This runs in finally, but the sample version is stored only when the
                        // copy succeeded.
                        if (copied && remoteTemplateVersion != null) {
                            AppPrefs.setSampleLoadedTemplateVersion(context, templateId, remoteTemplateVersion);
                        }
                    }

                }

            } finally {
                // 最後に必ず、semaphoreで確保したスレッドの開放を行う
                synchronized (locker) {
                    if (listener != null) {
                        // Reported before the shared counter is incremented: the first
                        // finished task reports 0.
                        listener.onDownloadTemplatesProgressUpdate(progressIndexArray[0] * 100 / needRefreshNameListCount);
                    }
                    progressIndexArray[0]++;
                }
                // Released after the progress update and outside the lock, mirroring the base
                // download workers.
                if (finalSemaphoreAcquired) {
                    semaphore.release();
                }
                // Counting down last means the caller's await returns only after this worker's
                // progress report and version write are done.
                countDownLatch.countDown();
            }
        }
    }

}
