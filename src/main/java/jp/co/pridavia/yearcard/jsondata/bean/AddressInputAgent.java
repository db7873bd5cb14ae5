/*
 * Holds the settings of the address input helper dialog: a version, an on/off switch and three
 * display texts, read leniently from JSON.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONObject;

/**
 * 住所入力補助ダイアログ用JSONデータ
 */
public class AddressInputAgent {

    public static final String JSON_FILE_NAME = "AddressInputAgent.json";

    private static final String KEY_VERSION = "Version";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_DIALOG_TITLE = "dialog_title";
    private static final String KEY_DIALOG_MESSAGE = "dialog_message";
    private static final String KEY_COMPLETE_MESSAGE = "complete_message";

    public int version; // バージョン
    public boolean enable;  // 有効・無効
    public String dialogTitle;  // ダイアログタイトル
    public String dialogMessage; // ダイアログメッセージ
    public String completeMessage; // 完了ダイアログメッセージ

    public static AddressInputAgent fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        AddressInputAgent bean = new AddressInputAgent();
        // opt* reads never throw. A missing "Version" gives 0, a missing "enable" gives false, and
        // a missing text gives an empty string rather than null.
        bean.version = obj.optInt(KEY_VERSION);
        bean.enable = obj.optBoolean(KEY_ENABLE, false);
        bean.dialogTitle = obj.optString(KEY_DIALOG_TITLE);
        bean.dialogMessage = obj.optString(KEY_DIALOG_MESSAGE);
        bean.completeMessage = obj.optString(KEY_COMPLETE_MESSAGE);
        return bean;
    }
}
