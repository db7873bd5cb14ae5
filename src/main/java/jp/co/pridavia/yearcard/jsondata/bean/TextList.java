/*
 * Parses the message text JSON into numbered nodes named "Text_1", "Text_2" and so on. Each node
 * is a flat list of texts tagged with their category name. fromJson builds the nodes once, and the
 * two getters find a node by number or by name and return its list.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextList {

    public static final String JSON_FILE_NAME = "TextAndCategoryList.json";
    private static final String KEY_TEXT_D = "Text_%1$d";
    private static final String KEY_LIST = "List";
    private static final int DEFAULT_TEXT_NO = 1;

    /**
     * Evaluates to "Text_1", the first node that fromJson reads.
     */
    public static final String DEFAULT_TEXT_NODE_NAME = String.format(KEY_TEXT_D, DEFAULT_TEXT_NO);

    public ListData list;

    /**
     * Returns null only for null input. On a JSONException, list stays null and both getters then
     * return null.
     */
    public static TextList fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        TextList instance = new TextList();
        try {
            JSONObject listObj = json.getJSONObject(KEY_LIST);

            ListData listData = new ListData();
            listData.texts = new ArrayList<>();

            // Numbering starts at 1, not 0, and stops at the first missing key. If Text_1 is
            // absent, no nodes are read at all.
            int textNo = DEFAULT_TEXT_NO;
            while (true) {
                String keyName = String.format(KEY_TEXT_D, textNo);
                JSONArray textArray = listObj.optJSONArray(keyName);
                if (textArray == null) {
                    break;
                }
                TextList.TextData text = new TextList.TextData();
                text.nodeName = keyName;
                text.list = new ArrayList<>();
                // Categories are flattened into one list. An entry
                // {"CategoryName":"A","List":["x","y"]} adds Data("A","x") and Data("A","y"), in
                // order.
                for (int i = 0; i < textArray.length(); i++) {
                    JSONObject textObj = textArray.getJSONObject(i);
                    String categoryName = textObj.getString("CategoryName");
                    JSONArray childTextArray = textObj.getJSONArray("List");
                    for (int cheldTextNo = 0; cheldTextNo < childTextArray.length(); cheldTextNo++) {
                        text.list.add(new TextList.Data(categoryName,
                                                        childTextArray.getString(cheldTextNo)));
                    }
                }
                listData.texts.add(text);

                textNo++;
            }
            instance.list = listData;

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return instance;
    }

    /**
     * Looks up the node named "Text_<no>". For example, getListByNo(2) searches for "Text_2". It
     * returns that node's own list object, not a copy, or null when there is no such node.
     */
    public List<Data> getListByNo(int no) {
        List<Data> list = null;
        if (this.list != null && this.list.texts != null) {
            String nodeName = String.format(KEY_TEXT_D, no);
            for (TextData data : this.list.texts) {
                if (data.nodeName.equals(nodeName)) {
                    list = data.list;
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Same as getListByNo, but takes the node name directly, such as DEFAULT_TEXT_NODE_NAME. A
     * name that matches no node gives null.
     */
    public List<Data> getListByNodeName(String nodeName) {
        List<Data> list = null;
        if (this.list != null && this.list.texts != null) {
            for (TextData data : this.list.texts) {
                if (data.nodeName.equals(nodeName)) {
                    list = data.list;
                    break;
                }
            }
        }
        return list;
    }

    public static class ListData {
        public List<TextData> texts;
    }

    public static class TextData {
        public String nodeName;
        public List<Data> list = new ArrayList<>();

        TextData() {}
    }

    /**
     * One text together with the category it was listed under. Instances are created only during
     * parsing.
     */
    public static class Data implements Serializable {
        public String categoryName;
        public String text;

        /*package*/Data(String categoryName, String text) {
            this.categoryName = categoryName;
            this.text = text;
        }
    }
}
