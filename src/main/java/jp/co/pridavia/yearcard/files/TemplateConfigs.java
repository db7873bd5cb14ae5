/*
 * Reads the JSON file named folderName directly inside the per-user templates folder through the
 * uncached JsonUtils loader.
 */
package jp.co.pridavia.yearcard.files;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

public final class TemplateConfigs {
    public static JSONObject loadTemplateConfig(Context context, String folderName) {
        String templatesDirPath = DirectoryPaths.getTemplatesDir(context);
        String path = templatesDirPath + File.separator + folderName;
        return JsonUtils.loadJsonFile(path);
    }
}
