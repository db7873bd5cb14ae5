package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONObject;

/**
 * Home-printing parameters. enable 0 means a GUID (member login) is needed before printing.
 */
public class PrintParam {
    public static final String JSON_FILE_NAME = "PrintParam.json";

    private static final String KEY_ENABLE = "enable";

    public int enable;

    public static PrintParam fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        PrintParam bean = new PrintParam();
        // A missing "enable" reads as 0.
        bean.enable = obj.optInt(KEY_ENABLE);
        return bean;
    }
}
