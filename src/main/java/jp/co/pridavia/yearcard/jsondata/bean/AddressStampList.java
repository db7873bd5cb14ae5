/*
 * Reads the vertical and horizontal address stamp name lists under "List", and converts between
 * names of the form type_N and the number N.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.List;

import jp.co.pridavia.yearcard.files.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressStampList {
    public static final String JSON_FILE_NAME = "AddressDataList.json";

    private static final String KEY_LIST = "List";
    private static final String KEY_VERTICAL = "vertical";
    private static final String KEY_HORIZONTAL = "horizontal";

    private static final String KEY_NAME_PREFIX = "type_";
    private static final String KEY_NAME_BASE = KEY_NAME_PREFIX + "%1$d";

    public List<String> verticalList;
    public List<String> horizontalList;

    // JSON -> AddressStampList　への変換
    public static AddressStampList fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        AddressStampList list = new AddressStampList();

        try {
            JSONObject json = obj.getJSONObject(KEY_LIST);

            // If "List" or "vertical" fails, both lists stay null. If only "horizontal" fails, the
            // vertical list is kept and the horizontal one stays null.
            list.verticalList = JsonUtils.getStringList(json.getJSONArray(KEY_VERTICAL));
            list.horizontalList = JsonUtils.getStringList(json.getJSONArray(KEY_HORIZONTAL));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    public static String getNameFromNo(int no) {
        // For example, 5 gives "type_5".
        return String.format(KEY_NAME_BASE, no);
    }

    public static int getNoFromName(String name) {
        // Names no longer than the five-character prefix give 0, as do names whose remainder is
        // not an integer.
        if (name.length() <= KEY_NAME_PREFIX.length()) {
            return 0;
        }

        // The leading characters are removed by count alone. "type_12" gives 12 and "type_x" gives
        // 0.
        String numText = name.substring(KEY_NAME_PREFIX.length());
        try {
            int no = Integer.parseInt(numText);
            return no;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
