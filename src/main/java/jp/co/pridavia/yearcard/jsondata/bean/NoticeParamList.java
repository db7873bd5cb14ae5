/*
 * Parses a "List" array of notice entries, each with titles, flags, a date, cell labels and a URL,
 * and provides a lookup that finds an entry by exact title.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.files.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeParamList {

    public final static String JSON_FILE_NAME = "NoticeParamList.json";

    private static final String KEY_LIST = "List";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MARK_AS_READ_ENABLED = "markAsReadEnabled";
    private static final String KEY_BUTTON_ENABLED = "buttonEnabled";
    private static final String KEY_BUTTON_TITLE = "buttonTitle";
    private static final String KEY_BUTTON_ACTION = "buttonAction";
    private static final String KEY_CELL_TITLE = "cellTitle";
    private static final String KEY_DATE = "date";
    private static final String KEY_CELL_LABEL = "cellLabel";
    private static final String KEY_URL = "URL";

    /**
     * Assigned only after every entry has parsed, so a single bad entry leaves this null and
     * discards all entries.
     */
    public List<Data> list;

    public static class Data {
        /**
         * Read with getString, so it is held as text rather than the boolean used by NoticeParam.
         */
        public String enabled;
        public String title;
        public boolean markAsReadEnabled;
        public boolean buttonEnabled;
        public String buttonTitle;
        public String buttonAction;
        public String cellTitle;
        public String date;
        public List<String> cellLabel;
        public String url;
    }

    public static NoticeParamList fromJson(JSONObject json) {
        if (json == null)
            return null;

        NoticeParamList noticeParamList = new NoticeParamList();
        try {
            JSONArray jsonList = json.getJSONArray(KEY_LIST);
            List<Data> list = new ArrayList<>();
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject jsonData = jsonList.getJSONObject(i);
                Data data = new Data();
                data.enabled = jsonData.getString(KEY_ENABLED);
                data.title = jsonData.getString(KEY_TITLE);
                data.markAsReadEnabled = jsonData.getBoolean(KEY_MARK_AS_READ_ENABLED);
                data.buttonEnabled = jsonData.getBoolean(KEY_BUTTON_ENABLED);
                data.buttonTitle = jsonData.getString(KEY_BUTTON_TITLE);
                data.buttonAction = jsonData.getString(KEY_BUTTON_ACTION);
                data.cellTitle = jsonData.getString(KEY_CELL_TITLE);
                data.date = jsonData.getString(KEY_DATE);
                // The cellLabel array is converted by JsonUtils.getStringList; a missing array
                // throws and aborts the whole list.
                data.cellLabel = JsonUtils.getStringList(jsonData.getJSONArray(KEY_CELL_LABEL));
                data.url = jsonData.getString(KEY_URL);
                list.add(data);
            }

            noticeParamList.list = list;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return noticeParamList;
    }

    // タイトルからユーザーインフォパラメーター取得
    public Data getNoticeParamDataByTitle(String title) {
        // Returns the first entry whose title equals the argument exactly. The result is null when
        // the list is null or nothing matches, and a null argument never matches.
        Data param = null;
        if (list == null)
            return null;
        for (Data data : list) {
            if (data.title != null && data.title.equals(title)) {
                param = data;
                break;
            }
        }

        return param;
    }
}
