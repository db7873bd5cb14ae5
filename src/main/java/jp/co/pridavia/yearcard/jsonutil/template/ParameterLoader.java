/*
 * Reads app parameter JSON into typed beans and keeps the local copies in step with S3. Most
 * getters call readParamJson with an id from ParamFileNames, which loads the downloaded copy
 * through ParameterSync. If that yields null they fall back to a bundled asset under parameters/
 * before passing the JSON to the bean's fromJson. Template and group readers look for files under
 * the directories from DirectoryPaths instead. syncAll runs a staged download: parameter files in
 * parallel, then large-category child files, then stamp categories and their images, then
 * background patterns and groups, and it returns the stage to resume from after a failure.
 */
package jp.co.pridavia.yearcard.jsonutil.template;

import android.content.Context;
import android.content.res.Resources;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.google.gson.Gson;

import io.fogl.nenga.R;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.amazonaws.S3Util;
import jp.co.pridavia.yearcard.image2.TaskExecutor;
import jp.co.pridavia.yearcard.db.model.BackgroundPatternLoader;
import jp.co.pridavia.yearcard.db.model.StampIdentifierLoader;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.jsondata.bean.ActionErrorMessageList;
import jp.co.pridavia.yearcard.jsondata.bean.AddressInputAgent;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampList;
import jp.co.pridavia.yearcard.jsondata.bean.AppFlagList;
import jp.co.pridavia.yearcard.jsondata.bean.AppSettings;
import jp.co.pridavia.yearcard.jsondata.bean.BackgroundColorList;
import jp.co.pridavia.yearcard.jsondata.bean.BackgroundPatternList;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.GroupParam;
import jp.co.pridavia.yearcard.jsondata.bean.GroupVersions;
import jp.co.pridavia.yearcard.jsondata.bean.Home;
import jp.co.pridavia.yearcard.jsondata.bean.ImageStampList;
import jp.co.pridavia.yearcard.jsondata.bean.LargeCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.MenuList;
import jp.co.pridavia.yearcard.jsondata.bean.NoticeParam;
import jp.co.pridavia.yearcard.jsondata.bean.NoticeParamList;
import jp.co.pridavia.yearcard.jsondata.bean.OrderFinishParam;
import jp.co.pridavia.yearcard.jsondata.bean.OrderParam;
import jp.co.pridavia.yearcard.jsondata.bean.OtameshiParam;
import jp.co.pridavia.yearcard.jsondata.bean.PetaPhotoFrameColorList;
import jp.co.pridavia.yearcard.jsondata.bean.PostcardParam;
import jp.co.pridavia.yearcard.jsondata.bean.PostcardParamList;
import jp.co.pridavia.yearcard.jsondata.bean.ReviewParam;
import jp.co.pridavia.yearcard.jsondata.bean.SNSShareParam;
import jp.co.pridavia.yearcard.jsondata.bean.StampCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.StartNoticeList;
import jp.co.pridavia.yearcard.jsondata.bean.StereoTypeList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsondata.bean.TextColorList;
import jp.co.pridavia.yearcard.jsondata.bean.TextFontList;
import jp.co.pridavia.yearcard.jsondata.bean.TextList;
import jp.co.pridavia.yearcard.jsondata.bean.TopInfoList;
import jp.co.pridavia.yearcard.jsondata.bean.TopInfoParam;
import jp.co.pridavia.yearcard.jsondata.bean.TutorialParam;
import jp.co.pridavia.yearcard.jsondata.bean.VersionInfoParam;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.files.ParameterSync;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.stamp.StampImageManager;
import jp.co.pridavia.yearcard.util.ImageFileUtil;

import org.json.JSONObject;

public final class ParameterLoader {

    public static PostcardParamList getPostcardParamList(Context context) {
        JSONObject json = readParamJson(context, 34);
        // PostcardParam is loaded first because PostcardParamList.fromJson takes it as a second
        // input; the list itself comes from the downloaded id 34 file or, failing that, the
        // bundled asset.
        PostcardParam postcardParam = getPostcardParam(context);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/PostcardParamList.json");
        }
        return PostcardParamList.fromJson(json, postcardParam);
    }

    public static ReviewParam getReviewParam(Context context) {
        JSONObject json = readParamJson(context, 3);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/ReviewParam.json");
        }
        return ReviewParam.fromJson(json);
    }

    public static SNSShareParam getSNSShareParam(Context context) {
        JSONObject json = readParamJson(context, 2);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/SNSShareParam.json");
        }
        return SNSShareParam.fromJson(json);
    }

    public static StampCategoryList getStampCategoryList(Context context) {
        JSONObject json = readParamJson(context, 38);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/StampCategoryList.json");
        }
        return StampCategoryList.fromJson(json);
    }

    public static StartNoticeList getStartNoticeList(Context context) {
        JSONObject json = readParamJson(context, 35);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/StartNoticeList.json");
        }
        return StartNoticeList.fromJson(json);
    }

    public static StereoTypeList getStereoTypeList(Context context) {
        JSONObject json = readParamJson(context, 5);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/StereoTypeList.json");
        }
        return StereoTypeList.fromJson(json);
    }

    public static String getCommonTemplateName(Context context, String templateName) {
        // Formats R.string.common_template_name with templateName as its argument;
        // getTemplateParamByName relies on this to turn a plain name into the folder name that
        // readTemplateJson searches.
        return context.getResources().getString(R.string.common_template_name, templateName);
    }

    public static TemplateOrderList getTemplateOrderList(Context context) {
        JSONObject json = readParamJson(context, 21);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/TemplateOrderList.json");
        }
        return TemplateOrderList.fromJson(json);
    }

    public static TemplateParam getTemplateParamByName(Context context, String templateName) {
        // The name is rewritten before the lookup, so callers of this method pass the plain
        // template name, not the folder name.
        templateName = getCommonTemplateName(context, templateName);
        return getTemplateParam(context, templateName);
    }

    public static TemplateParam getTemplateParam(Context context, String templateName) {
        JSONObject json = readTemplateJson(context, templateName);
        // There is no bundled template asset, so a missing JSON gives null here rather than a
        // default bean.
        if (json != null) {
            return TemplateParam.fromJson(json);
        }
        return null;
    }

    // テンプレートID名のフォルダを先に探し、無ければテンプレート名のフォルダからjsonを探す
    private static JSONObject readTemplateJson(Context context, String templateName) {
        Resources resources = context.getResources();
        String templateId = ChildCategoryList.getTemplateIdFromName(templateName);
        String templatesDir = DirectoryPaths.getTemplatesDir(context);
        // The id-based folder name is R.string.file_name_template_base_no filled with the template
        // id that ChildCategoryList derives from the name; this folder is searched before
        // namePath.
        String idPath = templatesDir + File.separator + resources.getString(R.string.file_name_template_base_no, templateId);
        String namePath = templatesDir + File.separator + templateName;
        String path = null;
        File idFile = new File(idPath);
        // File.list returns null when the directory does not exist or can't be read, which sends
        // the search on to the name-based folder.
        String[] idChildren = idFile.list();
        if (idChildren != null) {
            for (String child : idChildren) {
                // Only the last four characters are compared, case-insensitively, so both
                // "card.json" and "card.JSON" match; the first match in listing order wins and any
                // other JSON file in the folder is ignored.
                String extension = child.substring(child.length() - 4);
                if (extension.equalsIgnoreCase("json")) {
                    path = idPath + File.separator + child;
                    break;
                }
            }
        }
        if (path != null) {
            return JsonUtils.loadJsonFileCached(path, true);
        } else {
            File nameFile = new File(namePath);
            String[] nameChildren = nameFile.list();
            // Neither folder can be listed, so there is no template to read.
            if (nameChildren == null) {
                return null;
            }
            for (String child : nameChildren) {
                String extension = child.substring(child.length() - 4);
                if (extension.equalsIgnoreCase("json")) {
                    path = namePath + File.separator + child;
                    break;
                }
            }
            if (path != null) {
                return JsonUtils.loadJsonFileCached(path, true);
            }
        }
        return null;
    }

    public static TextColorList getTextColorList(Context context) {
        JSONObject json = readParamJson(context, 30);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/TextColorList.json");
        }
        return TextColorList.fromJson(json);
    }

    public static TextFontList getTextFontList(Context context) {
        JSONObject json = readParamJson(context, 29);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/TextFontList.json");
        }
        return TextFontList.fromJson(json);
    }

    public static TextList getTextList(Context context) {
        // ParamFileNames gives TextAndCategoryList.json for id 24, while the fallback asset is
        // parameters/TextList.json; the downloaded and bundled files have different names.
        JSONObject json = readParamJson(context, 24);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/TextList.json");
        }
        return TextList.fromJson(json);
    }

    public static TopInfoList getTopInfoList(Context context) {
        JSONObject json = readParamJson(context, 32);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/TopInfoList.json");
        }
        // Unlike most beans, TopInfoList.fromJson also takes the context.
        return TopInfoList.fromJson(json, context);
    }

    public static TopInfoParam getTopInfoParam(Context context) {
        JSONObject json = readParamJson(context, 27);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/TopInfoParam.json");
        }
        return TopInfoParam.fromJson(json);
    }

    public static TutorialParam getTutorialParam(Context context) {
        JSONObject json = readParamJson(context, 14);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/TutorialParam.json");
        }
        // Tutorial, order, otameshi and app-flag beans also receive the app version from
        // JsonUtils.getAppVersion alongside their JSON.
        return TutorialParam.fromJson(json, JsonUtils.getAppVersion(context));
    }

    public static VersionInfoParam getVersionInfoParam(Context context) {
        JSONObject json = readParamJson(context, 17);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/VersionInfoParam.json");
        }
        return VersionInfoParam.fromJson(json);
    }

    /**
     * Syncs one parameter file by id on the calling thread. It returns quietly when offline, drops
     * the boolean from syncParameters and only prints an AmazonClientException, so the caller gets
     * no signal of success.
     */
    public static void syncParameter(Context context, int fileType, Cancellable task) {
        String folder = S3Util.getBucketPath(S3Util.BucketType.JSON_PARAMETERS);
        AmazonS3 s3Client = S3Util.createS3Client(context);
        if (!ConnectivityManagerUtil.isConnected(context)) {
            return;
        }
        String fileName = ParamFileNames.getJsonFileName(fileType);
        try {
            ParameterSync.syncParameters(context, s3Client, folder, fileName, task);
        } catch (AmazonClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * S3からパラメータファイル、カテゴリ、スタンプ、グループの各ファイルを段階ごとに取得する
     *
     * @param context
     * @param start   取得を始める段階
     * @return 失敗した段階、キャンセル時は-1、完了時は99
     */
    public static int syncAll(Context context, String folder, GroupVersions.RefreshGroupsListener listener, Cancellable task, int start) {
        String templatesFolder = S3Util.getBucketPath(S3Util.BucketType.JSON_TEMPLATES);
        String samplesFolder = S3Util.getBucketPath(S3Util.BucketType.JSON_TEMPLATES_SAMPLES);
        String parametersFolder = S3Util.getBucketPath(S3Util.BucketType.JSON_PARAMETERS);
        AmazonS3 s3Client = S3Util.createS3Client(context);
        // When offline the method returns start unchanged, so a caller that retries with the
        // returned value resumes at the same stage.
        if (!ConnectivityManagerUtil.isConnected(context)) {
            return start;
        }

        // successFlags lives outside the stage-0 block because the background-pattern step reads
        // it later; when start is above 0 it stays false and that step is skipped.
        boolean[] successFlags = new boolean[1];
        successFlags[0] = false;
        if (start <= 0) {
            boolean[] errorFlags = new boolean[1];
            // A task sets this to false on failure, so true after the wait means no download in
            // the batch threw.
            errorFlags[0] = true;
            // All 32 ids are submitted to TaskExecutor at once, and the latch is sized to
            // ids.length, so every task must count down exactly once.
            int[] ids = getSyncIds();
            Semaphore semaphore = new Semaphore(5);
            CountDownLatch latch = new CountDownLatch(ids.length);
            for (int id : ids) {
                String fileName = ParamFileNames.getJsonFileName(id);
                // Every task gets the same flag arrays and latch and runs on TaskExecutor's
                // threads, so the downloads complete in no fixed order.
                TaskExecutor.getInstance().execute(new ParamDownloadTask(
                        context, s3Client, parametersFolder, fileName, task, id, successFlags, errorFlags, latch));
            }
            try {
                // If the wait is interrupted, the method goes on to read the flags even though
                // some downloads may still be running.
                latch.await();
            } catch (InterruptedException e) {
                // doesn't care
            }
            // Any failed download returns 0, so a retry from the returned stage downloads all ids
            // again, not only the failed one.
            if (!errorFlags[0]) {
                return 0;
            }
        }

        if (start <= 1) {
            // Passing false skips parseChild; this stage needs only the child JSON names, taken
            // from the synced or bundled LargeCategoryList.json.
            LargeCategoryList largeCategoryList = loadLargeCategoryList(context, false);
            if (largeCategoryList != null) {
                for (String fileName : largeCategoryList.getChildJsonList()) {
                    try {
                        ParameterSync.syncParameters(context, s3Client, parametersFolder, fileName, task);
                    } catch (AmazonClientException e) {
                        e.printStackTrace();
                        // The first failing child file ends the sync with 1; files synced before
                        // it stay on disk, and a retry from 1 syncs the whole list again.
                        return 1;
                    }
                }
            }
        }

        if (start <= 2) {
            // Reads the StampCategoryList synced in stage 0 (id 38), or the bundled asset when no
            // downloaded copy loads.
            StampCategoryList stampCategoryList = getStampCategoryList(context);
            if (stampCategoryList != null) {
                List<StampCategoryList.Data> list = stampCategoryList.getCategoryList();
                Set<String> stampIdentifiers = null;
                StampImageManager imageManager = StampImageManager.getInstance();
                for (StampCategoryList.Data data : list) {
                    try {
                        // Stamp images are refreshed only for categories whose own sync returned
                        // true.
                        boolean success = ParameterSync.syncParameters(context, s3Client, parametersFolder, data.json, task);
                        if (success) {
                            ImageStampList imageStampList = imageManager.loadImageStampList(context, data);
                            // A list at version 1 or lower leaves that category's images alone; at
                            // version 2, for example, it goes on to the delete and re-fetch below.
                            if (imageStampList.getVersion() <= 1) continue;
                            // The stamp identifier set is loaded once, on the first category that
                            // needs it, and reused for the remaining categories.
                            if (stampIdentifiers == null) {
                                StampIdentifierLoader loader = new StampIdentifierLoader(context);
                                stampIdentifiers = loader.getStampIdentifiers();
                            }
                            // The category's stamp file is deleted first. Each valid stamp is then
                            // uploaded again if its id is in the identifier set; otherwise its
                            // cached copy is deleted.
                            imageManager.deleteStampFile(context, imageStampList.getCategory());
                            for (ImageStampList.StampData stamp : imageStampList.getStampList()) {
                                if (imageManager.isValidStamp(context, stamp.stampID)) {
                                    if (stampIdentifiers.contains(stamp.stampID)) {
                                        imageManager.uploadStampImage(context, stamp.category(), stamp.stampID);
                                    } else {
                                        imageManager.deleteCachedStamp(context, stamp.stampID);
                                    }
                                }
                            }
                        }
                    } catch (AmazonClientException e) {
                        e.printStackTrace();
                        return 2;
                    }
                }
            }
        }

        // Runs only when stage 0 ran in this call and id 40 synced with a true result; it has no
        // start check of its own and never produces a return code.
        if (successFlags[0]) {
            BackgroundPatternList backgroundPatternList = getBackgroundPatternList(context);
            // At version above 1, each pattern image already on the device is downloaded again if
            // BackgroundPatternLoader still lists it, and deleted if not; images not on the device
            // are left untouched.
            if (backgroundPatternList.getVersion() > 1) {
                BackgroundPatternLoader loader = new BackgroundPatternLoader(context);
                Set<String> backgroundPatterns = loader.getBackgroundPatterns();
                for (String imageName : backgroundPatternList.getPatternList()) {
                    if (ImageFileUtil.hasLocalImage(context, imageName)) {
                        if (backgroundPatterns.contains(imageName)) {
                            ImageFileUtil.downloadToLocal(context, imageName);
                        } else {
                            ImageFileUtil.deleteImage(context, imageName);
                        }
                    }
                }
            }
        }

        // This is the only explicit cancellation check, between the stamp and background work and
        // the group refresh; earlier cancellation is visible only through the Cancellable passed
        // to each sync.
        if (task != null && task.isCancelled()) {
            return -1;
        }

        // No stage 3 exists, so a start of 3 or 4 begins at the group refresh; a start above 4
        // runs none of the stages and reaches 99 after the cancellation check.
        if (start <= 4) {
            try {
                // Groups are refreshed against both the parameters and the groups bucket paths; a
                // false result and an AmazonClientException both return 4.
                boolean result = GroupVersions.refreshGroupsIfNeed(
                        context,
                        s3Client,
                        S3Util.getBucketPath(S3Util.BucketType.JSON_PARAMETERS),
                        S3Util.getBucketPath(S3Util.BucketType.JSON_GROUPS),
                        listener,
                        task);
                if (!result) {
                    return 4;
                }
            } catch (AmazonClientException e) {
                e.printStackTrace();
                return 4;
            }
        }

        // 99 means every stage this call ran has completed.
        return 99;
    }

    public static ActionErrorMessageList getActionErrorMessageList(Context context) {
        JSONObject json = readParamJson(context, 42);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/ActionErrorMessageList.json");
        }
        return ActionErrorMessageList.fromJson(json);
    }

    public static AddressInputAgent getAddressInputAgent(Context context) {
        // There is no bundled fallback here: when no downloaded file loads, the null JSON goes
        // straight to AddressInputAgent.fromJson.
        JSONObject json = readParamJson(context, 44);
        return AddressInputAgent.fromJson(json);
    }

    public static AddressStampDataParam getAddressStampDataParam(Context context) {
        // ParamFileNames gives AddressData.json for id 23, while the fallback asset is named
        // AddressStampDataParam.json.
        JSONObject json = readParamJson(context, 23);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/AddressStampDataParam.json");
        }
        return AddressStampDataParam.fromJson(json);
    }

    public static AddressStampList getAddressStampList(Context context) {
        // ParamFileNames gives AddressDataList.json for id 20, while the fallback asset is named
        // AddressStampList.json.
        JSONObject json = readParamJson(context, 20);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/AddressStampList.json");
        }
        return AddressStampList.fromJson(json);
    }

    public static AppFlagList getAppFlagList(Context context) {
        JSONObject json = readParamJson(context, 26);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/AppFlagList.json");
        }
        return AppFlagList.fromJson(json, JsonUtils.getAppVersion(context));
    }

    public static AppSettings getAppSettings(Context context) {
        JSONObject json = readParamJson(context, 41);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/AppSettings.json");
        }
        return AppSettings.fromJson(json);
    }

    public static BackgroundColorList getBackgroundColorList(Context context) {
        JSONObject json = readParamJson(context, 39);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/BackgroundColorList.json");
        }
        return BackgroundColorList.fromJson(json);
    }

    public static BackgroundPatternList getBackgroundPatternList(Context context) {
        // The same file id 40 whose successful sync sets successFlags in syncAll; syncAll reads it
        // back through this method for the pattern refresh.
        JSONObject json = readParamJson(context, 40);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/BackgroundPatternList.json");
        }
        return BackgroundPatternList.fromJson(json);
    }

    /**
     * Ids 17, 41 and 46 have names in ParamFileNames but are not listed here, so VersionInfoParam,
     * AppSettings and OkuruParam are not downloaded in stage 0. The list order does not set
     * completion order, because all tasks are submitted at once.
     */
    public static int[] getSyncIds() {
        return new int[]{
                45,
                21,
                2,
                3,
                4,
                24,
                5,
                23,
                20,
                26,
                13,
                14,
                15,
                16,
                25,
                27,
                28,
                29,
                30,
                31,
                32,
                33,
                34,
                35,
                36,
                37,
                38,
                39,
                40,
                42,
                43,
                44
        };
    }

    public static GroupParam getGroupParam(Context context, String groupCode) {
        // Returns null when the group's JSON can't be read, since groups have no bundled asset.
        JSONObject json = readGroupParamJson(context, groupCode);
        if (json != null) {
            return GroupParam.fromJson(json);
        }
        return null;
    }

    private static JSONObject readGroupParamJson(Context context, String groupCode) {
        // The path joins the groups directory with GroupVersions.getParamPath for this code and is
        // loaded through the cached JSON loader.
        String path = DirectoryPaths.getGroupsDir(context) + File.separator + GroupVersions.getParamPath(groupCode);
        if (path != null) {
            return JsonUtils.loadJsonFileCached(path, true);
        }
        return null;
    }


    public static GroupVersions getGroupVersions(Context context) {
        JSONObject json = readGroupVersionsJson(context);
        if (json != null) {
            return GroupVersions.fromJson(json);
        }
        return null;
    }

    private static JSONObject readGroupVersionsJson(Context context) {
        // Unlike the other readers, this uses JsonUtils.loadJsonFile rather than
        // loadJsonFileCached and has no asset fallback; getGroupVersions returns null whenever
        // this yields null.
        String path = DirectoryPaths.getGroupsDir(context) + File.separator + "GroupVersions.json";
        if (path != null) {
            return JsonUtils.loadJsonFile(path);
        }
        return null;
    }

    public static Home getHome(Context context) {
        // Reads Home.json (id 45) as raw text and maps it with Gson onto Home, instead of the
        // JSONObject and fromJson route; it has no asset fallback and bypasses ParameterSync's
        // loader.
        String fileName = ParamFileNames.getJsonFileName(45);
        String path = DirectoryPaths.getParametersDir(context) + File.separator + fileName;
        String json = FileUtil.readTextFile(path);
        Gson gson = new Gson();
        return gson.fromJson(json, Home.class);
    }

    public static LargeCategoryList getLargeCategoryList(Context context) {
        return loadLargeCategoryList(context, true);
    }

    /**
     * getLargeCategoryList passes true so the child categories are parsed through parseChild;
     * syncAll passes false because it only needs the child file names.
     */
    public static LargeCategoryList loadLargeCategoryList(Context context, boolean loadSecondCategory) {
        JSONObject json = readParamJson(context, 28);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/LargeCategoryList.json");
        }
        LargeCategoryList largeCategoryList = LargeCategoryList.fromJson(json);
        if (loadSecondCategory) {
            largeCategoryList.parseChild(context);
        }
        return largeCategoryList;
    }

    public static MenuList getMenuList(Context context) {
        JSONObject json = readParamJson(context, 36);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/MenuList.json");
        }
        return MenuList.fromJson(json);
    }

    public static NoticeParam getNoticeParam(Context context) {
        JSONObject json = readParamJson(context, 16);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/NoticeParam.json");
        }
        return NoticeParam.fromJson(json);
    }

    public static NoticeParamList getNoticeParamList(Context context) {
        JSONObject json = readParamJson(context, 25);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/NoticeParamList.json");
        }
        return NoticeParamList.fromJson(json);
    }

    public static OrderFinishParam getOrderFinishParam(Context context) {
        JSONObject json = readParamJson(context, 37);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/OrderFinishParam.json");
        }
        return OrderFinishParam.fromJson(json);
    }

    public static OrderParam getOrderParam(Context context) {
        JSONObject json = readParamJson(context, 13);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/OrderParam.json");
        }
        return OrderParam.fromJson(json, JsonUtils.getAppVersion(context));
    }

    public static OtameshiParam getOtameshiParam(Context context) {
        JSONObject json = readParamJson(context, 15);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/OtameshiParam.json");
        }
        return OtameshiParam.fromJson(json, JsonUtils.getAppVersion(context));
    }

    private static JSONObject readParamJson(Context context, int fileId) {
        // Every getter in this class goes through here with includeMobileCode false, the only
        // value this file passes.
        return readParamJsonFromFile(context, fileId, false);
    }

    private static JSONObject readParamJsonFromFile(Context context, int fileId, boolean includeMobileCode) {
        // An id unknown to ParamFileNames hands ParameterSync a null file name.
        String fileName = ParamFileNames.getJsonFileName(fileId);
        return ParameterSync.loadParametersCached(context, fileName, includeMobileCode);
    }

    public static PetaPhotoFrameColorList getPetaPhotoFrameColorList(Context context) {
        JSONObject json = readParamJson(context, 43);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/PetaPhotoFrameColorList.json");
        }
        return PetaPhotoFrameColorList.fromJson(json);
    }

    public static PostcardParam getPostcardParam(Context context) {
        // getPostcardParamList also reads this bean, so both methods use the same
        // downloaded-or-bundled source.
        JSONObject json = readParamJson(context, 33);
        if (json == null) {
            json = JsonUtils.readAssetJson(context, "parameters/PostcardParam.json");
        }
        return PostcardParam.fromJson(json);
    }

    /**
     * Not among the downloaded parameter files; read from the bundled asset only.
     */
    public static jp.co.pridavia.yearcard.jsondata.bean.PrintParam getPrintParam(Context context) {
        JSONObject json = JsonUtils.readAssetJson(context, "parameters/PrintParam.json");
        return jp.co.pridavia.yearcard.jsondata.bean.PrintParam.fromJson(json);
    }

}
