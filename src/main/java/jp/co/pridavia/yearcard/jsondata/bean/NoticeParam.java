/*
 * Reads one notice's settings (enabled flag, title, read-marking and button options) from a JSON
 * object; fromJson returns null only for a null object.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeParam {

    public final static String JSON_FILE_NAME = "NoticeParam.json";

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MARK_AS_READ_ENABLED = "markAsReadEnabled";
    private static final String KEY_BUTTON_ENABLED = "buttonEnabled";
    private static final String KEY_BUTTON_TITLE = "buttonTitle";
    private static final String KEY_BUTTON_ACTION = "buttonAction";

    public boolean enabled;
    public String title;
    public boolean markAsReadEnabled;
    public boolean buttonEnabled;
    public String buttonTitle;
    public String buttonAction;

    public static NoticeParam fromJson(JSONObject json) {
        if (json == null)
            return null;

        NoticeParam noticeParam = new NoticeParam();
        // All six keys are required and are read in this order. The first missing or mistyped key
        // stops parsing, leaving it and the later fields false or null, and the object is still
        // returned.
        try {
            noticeParam.enabled = json.getBoolean(KEY_ENABLED);
            noticeParam.title = json.getString(KEY_TITLE);
            noticeParam.markAsReadEnabled = json.getBoolean(KEY_MARK_AS_READ_ENABLED);
            noticeParam.buttonEnabled = json.getBoolean(KEY_BUTTON_ENABLED);
            noticeParam.buttonTitle = json.getString(KEY_BUTTON_TITLE);
            noticeParam.buttonAction = json.getString(KEY_BUTTON_ACTION);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return noticeParam;
    }
}
