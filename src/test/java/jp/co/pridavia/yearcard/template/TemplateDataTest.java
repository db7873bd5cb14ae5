/*
 * Tests how template data reaches the app: bundled first-run groups, a sync from the local S3 that
 * replaces them, the parameter getters, template base and sample downloads, and version-gated
 * parameter rewrites. Each test prepares the app's directories first. Several tests clear the JSON
 * cache between rewriting a file on disk and reading it through a getter, so the getter's result
 * reflects the file as it now stands.
 */
package jp.co.pridavia.yearcard.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.pridavia.yearcard.amazonaws.S3Util;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.files.ParameterSync;
import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;
import jp.co.pridavia.yearcard.jsondata.bean.GroupVersions;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateVersions;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Template data: the bundled first-run groups, the sync from the local S3, the getters, template bases and samples. */
@RunWith(RobolectricTestRunner.class)
public class TemplateDataTest {

    /**
     * Relative path to the server-side parameter files; the tests expect downloaded copies to
     * match these byte for byte.
     */
    private static final String S3_PARAMETERS = "stubs/server/data/s3/year-card-resource/2021/Parameters/Oshare/Android/";

    @BeforeClass
    public static void startServer() {
        // Runs once for the whole class, before any test.
        LocalServer.ensureStarted();
    }

    @Test
    public void firstRunGroupsThenSyncAllDownloadsWhatTheGettersRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DirectoryPaths.createDirectories(context);
        // Installs the bundled groups without any download, so group 101 is readable and marked as
        // loaded version 1 before the sync.
        GroupVersions.setFirstGroupVerion(context);
        assertEquals("bundled group.zip", "101", ParameterLoader.getGroupParam(context, "101").groupID);
        assertEquals(1, AppPrefs.getLoadedGroupVersion(context, "101"));

        assertEquals(99, ParameterLoader.syncAll(context, null, null, null, 0));

        // Each of these four downloaded parameter files must equal its server copy exactly.
        for (String file : new String[]{"LargeCategoryList.json", "CategoryPhoto.json", "CategoryIllust.json", "StampGashi.json"}) {
            assertArrayEquals(file, Files.readAllBytes(Paths.get(S3_PARAMETERS + file)),
                    Files.readAllBytes(new File(DirectoryPaths.getParametersDir(context), file).toPath()));
        }
        // After the sync, group 201's loaded version and the version map's Template_201 entry both
        // read 2, not the bundled 1.
        assertEquals("groups refreshed to the S3 versions", 2, AppPrefs.getLoadedGroupVersion(context, "201"));
        assertEquals(2, (int) ParameterLoader.getGroupVersions(context).versionMap.get("Template_201"));
        assertEquals(2, ParameterLoader.getGroupParam(context, "101").getPhotoCount("102"));

        File large = new File(DirectoryPaths.getParametersDir(context), "LargeCategoryList.json");
        // Rewrites the downloaded category list, putting another name in place of the bundled
        // first child's name, so the getter's result shows which source it read.
        Files.write(large.toPath(), new String(Files.readAllBytes(large.toPath()), StandardCharsets.UTF_8)
                .replace("写真入り", "ダウンロード版").getBytes(StandardCharsets.UTF_8));
        // Cleared so the getter parses the edited file again.
        JsonUtils.clearJsonCache();
        assertEquals("the getter reads the download", "ダウンロード版", ParameterLoader.getLargeCategoryList(context).getChildCategory(0).name);
        // With the download deleted, the same getter must return the bundled name again.
        assertTrue(large.delete());
        JsonUtils.clearJsonCache();
        assertEquals("and falls back to the bundled asset", "写真入り", ParameterLoader.getLargeCategoryList(context).getChildCategory(0).name);
    }

    /** A group whose parameter file could not be written is downloaded again by the next sync. */
    @Test
    public void aGroupWhoseCopyFailedIsDownloadedByTheNextSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DirectoryPaths.createDirectories(context);
        GroupVersions.setFirstGroupVerion(context);
        // Puts a folder at group 201's parameter path so the sync cannot write the file there.
        File param = new File(DirectoryPaths.getGroupsDir(context), GroupVersions.getParamPath("201"));
        assertTrue("a folder where the file goes", param.delete() && param.mkdir());

        // Two syncs in a row; after the second, group 201 must read with orientation 1, so a
        // failed copy does not leave that group skipped.
        assertEquals(99, ParameterLoader.syncAll(context, null, null, null, 0));
        assertEquals(99, ParameterLoader.syncAll(context, null, null, null, 0));
        JsonUtils.clearJsonCache();
        assertEquals(1, ParameterLoader.getGroupParam(context, "201").orientation);
    }

    @Test
    public void templateBasesAndSamplesComeFromTheLocalS3() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DirectoryPaths.createDirectories(context);
        Map<String, TemplateVersions.RefreshTemplateBaseResultItem> results = new HashMap<>();

        // The results map gets one entry per template key; updateSuccessIfNeed reports whether
        // this base was brought up to date.
        TemplateVersions.downloadTemplateBaseIfNeed(context, "Template_102", results, null, null);

        assertTrue(results.get("Template_102").updateSuccessIfNeed);
        TemplateParam param = ParameterLoader.getTemplateParamByName(context, "102");
        assertNotNull("the base's template json", param);
        assertEquals("102", param.templateID);
        assertTrue(new File(DirectoryPaths.getTemplatesDir(context), "TemplateBase_102/mask_0.png").exists());

        AtomicReference<Bitmap> sample = new AtomicReference<>();
        // The download runs off the test thread and is joined for at most 30 s; if it has not
        // finished by then, sample is still null and the next assert fails.
        Thread worker = new Thread(() -> sample.set(TemplateBitmapLoader.downloadSample(context, "101", "102")));
        worker.start();
        worker.join(30000);
        assertNotNull(sample.get());
        String saved = TemplateBitmapLoader.getSamplePath(context, "Template_102");
        // The saved file is polled for up to 10 s until it decodes, rather than assumed to be
        // present when downloadSample returns; its width must match the returned bitmap's.
        assertTrue("kept as the sample file", TemplateScreens.waitFor(() -> BitmapFactory.decodeFile(saved) != null, 10000));
        assertEquals(sample.get().getWidth(), BitmapFactory.decodeFile(saved).getWidth());
    }

    @Test
    public void parameterSyncRewritesALocalFileOnlyForAHigherVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DirectoryPaths.createDirectories(context);
        File local = new File(DirectoryPaths.getParametersDir(context), "AppSettings.json");
        String parametersBucket = S3Util.getBucketPath(S3Util.BucketType.JSON_PARAMETERS);

        // Local Version 1: the sync returns false and the local value "kept" survives.
        Files.write(local.toPath(), "{\"Version\": 1, \"template_version_prefix\": \"kept\"}".getBytes(StandardCharsets.UTF_8));
        assertFalse(ParameterSync.syncParameters(context, S3Util.createS3Client(context), parametersBucket, "AppSettings.json", null));
        assertTrue(new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8).contains("kept"));

        // Local Version 0: the sync returns true and the file becomes the server copy.
        Files.write(local.toPath(), "{\"Version\": 0, \"template_version_prefix\": \"old\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(ParameterSync.syncParameters(context, S3Util.createS3Client(context), parametersBucket, "AppSettings.json", null));
        assertArrayEquals(Files.readAllBytes(Paths.get(S3_PARAMETERS + "AppSettings.json")), Files.readAllBytes(local.toPath()));
    }
}
