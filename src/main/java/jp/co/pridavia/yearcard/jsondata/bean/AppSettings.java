/*
 * Reads the app-wide settings (a version, a template version prefix and the i2 default) from JSON.
 * Two instances compare equal when their versions match.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONObject;

public class AppSettings {
    public static final String JSON_FILE_NAME = "AppSettings.json";

    private static final String KEY_VERSION = "Version";
    private static final String KEY_TEMPLATE_VERSION_PREFIX = "template_version_prefix";
    private static final String KEY_TEMPLATE_I2_DEFAULT = "i2_default";

    public int version; // バージョン
    public String templateVersionPrefix; // テンプレートバージョンの接頭辞

    public boolean i2Default;          // i2のデフォルト値

    public static AppSettings fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        AppSettings bean = new AppSettings();
        // A missing "Version" gives 0 and a missing prefix gives an empty string. i2Default falls
        // back to true, unlike the false fallbacks used elsewhere.
        bean.version = obj.optInt(KEY_VERSION);
        bean.templateVersionPrefix = obj.optString(KEY_TEMPLATE_VERSION_PREFIX);
        bean.i2Default = obj.optBoolean(KEY_TEMPLATE_I2_DEFAULT, true);
        return bean;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AppSettings)) {
            return false;
        }

        // バージョンのみで比較する
        AppSettings temp = (AppSettings)obj;
        // The prefix and i2Default are ignored, so settings that differ only in those compare
        // equal.
        if (version != temp.version) {
            return false;
        }

        return true;
    }
}
