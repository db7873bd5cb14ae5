/*
 * Loads parameter JSON files from the per-user parameters folder and refreshes them from an S3
 * bucket. syncParameters reads the local copy and downloads the object whose key comes from a
 * string resource. It then compares their Version fields and writes the downloaded bytes over the
 * local file when that file is missing or older. getPlatformObject picks an entry from the Android
 * section of parsed parameters.
 */
package jp.co.pridavia.yearcard.files;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import io.fogl.nenga.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.storage.StreamUtil;

public final class ParameterSync {

    public static JSONObject loadParameters(Context context, String fileName) {
        return loadParametersCached(context, fileName, false);
    }

    /**
     * With cache set, repeated loads of the same file return the object kept by JsonUtils until
     * its cache is cleared.
     */
    public static JSONObject loadParametersCached(Context context, String fileName, boolean cache) {
        String path = DirectoryPaths.getParametersDir(context) + File.separator + fileName;
        return JsonUtils.loadJsonFileCached(path, cache);
    }

    // パラメータのバージョンを取得する。未保存の場合は 0 を、Versionが記述されていない場合は -1、
    private static int getVersion(JSONObject parameters) {
        if (parameters == null) {
            return 0;
        }
        return parameters.optInt("Version", -1);
    }

    /**
     * Looks up platformName inside the Android object and falls back to its else entry; a missing
     * Android object, or neither entry being present, throws JSONException.
     */
    public static JSONObject getPlatformObject(JSONObject objects, String platformName)
            throws JSONException
    {
        JSONObject platform = objects.getJSONObject("Android");
        JSONObject paper = platform.optJSONObject(platformName);
        if (paper == null) {
            paper = platform.getJSONObject("else");
        }
        return paper;
    }

    /**
     * Returns true when the download should replace the local copy. A local file without Version
     * counts as outdated whatever the remote holds; otherwise the remote Version must be strictly
     * greater. A missing file (version 0) with remote Version 3 gives true, and local 2 with
     * remote 2 gives false.
     */
    public static boolean syncParameters(
            Context context,
            AmazonS3 s3,
            String bucketName,
            String title,
            Cancellable cancellable) {
        JSONObject oldParameters = loadParameters(context, title);
        int oldVersion = getVersion(oldParameters);
        boolean updated = oldVersion == -1;

        // S3から取得
        String s3Key = context.getResources().getString(R.string.s3_path_parameters, title);
        byte[] bytes = null;
        GetObjectRequest request = new GetObjectRequest(bucketName, s3Key);
        S3Object object = s3.getObject(request);
        S3ObjectInputStream s3is = null;
        InputStream s3os = null;
        try {
            s3is = object.getObjectContent();
            // A read failure leaves bytes null, so nothing is parsed or saved below and the result
            // depends only on the local version.
            bytes = StreamUtil.readAllBytes(s3is);
        } catch (IOException e) {
            bytes = null;
        } finally {
            if (s3is != null) try {
                s3is.close();
            } catch (IOException ignored) {
            }
        }

        JSONObject newParameters = null;
        if (bytes != null) {
            InputStream inputStream = null;
            try {
                inputStream = new ByteArrayInputStream(bytes);
                newParameters = JsonUtils.readJsonStream(inputStream);
            } finally {
                if (inputStream != null) try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Remote data without Version counts as -1, so it never counts as newer than a local
        // version.
        if (oldVersion != -1) {
            updated = newParameters != null
                    && newParameters.optInt("Version", -1) > oldVersion;
        }

        // A missing local file is always filled from the download even when updated is false, so
        // the first run stores whatever bytes were fetched.
        if ((oldParameters == null || updated) && bytes != null) {
            String path = DirectoryPaths.getParametersDir(context) + File.separator + title;
            try {
                s3os = new ByteArrayInputStream(bytes);
                StreamUtil.copyStreamToPath(s3os, path);
            } catch (IOException ignored) {
                // 保存に失敗した場合も結果はそのまま返す
            } finally {
                if (s3os != null) try {
                    s3os.close();
                } catch (IOException ignored) {
                }
            }
        }
        return updated;
    }
}
