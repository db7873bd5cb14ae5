/*
 * Parses the app version alert JSON into four strings: the app version and the title, message and
 * button text of the alert.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリバージョン(VersionInfoParam.json)
 */
public class VersionInfoParam {

    // JSONファイル名
    public static final String JSON_FILE_NAME = "VersionInfoParam.json";

    // VersionInfoParam プロパティ名
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_ALERT_TITLE = "alertTitle";
    private static final String KEY_ALERT_MESSAGE = "alertMessage";
    private static final String KEY_BUTTON_TITLE = "buttonTitle";

    public String appVersion;
    public String alertTitle;
    public String alertMessage;
    public String buttonTitle;

    // ---------------------------------------------->

    // JSONからParamに変換
    public static VersionInfoParam fromJson(JSONObject json) {
        // Null input gives null. Keys are read in the order appVersion, alertTitle, alertMessage,
        // buttonTitle, so a missing key leaves that field and every later one null, and the
        // partial object is still returned.
        if (json == null) return null;

        VersionInfoParam param = new VersionInfoParam();
        try {
            param.appVersion = json.getString(KEY_APP_VERSION);
            param.alertTitle = json.getString(KEY_ALERT_TITLE);
            param.alertMessage = json.getString(KEY_ALERT_MESSAGE);
            param.buttonTitle = json.getString(KEY_BUTTON_TITLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }
}
