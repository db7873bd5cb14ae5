/*
 * Reads a version number and a list of background pattern strings from JSON. Copies of the list
 * are handed out so the parsed data stays unchanged.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundPatternList {
    public static final String JSON_FILE_NAME = "BackgroundPatternList.json";

    private int version;

    private List<String> patternList;

    /**
     * JSON -> BackgroundPatternList へ変換
     *
     * @return BackgroundPatternList
     */
    public static BackgroundPatternList fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        //初期化
        BackgroundPatternList bean = new BackgroundPatternList();
        List<String> patternList = new ArrayList<>();

        try {
            // optInt never throws, so a missing "Version" leaves the version at 0 and parsing
            // continues.
            bean.version = obj.optInt("Version");

            JSONArray list = obj.getJSONArray("List");
            // Entries are read in order. If one fails, the ones before it are kept and the rest
            // are skipped.
            for (int i = 0; i < list.length(); i++) {
                String data = list.getString(i);
                patternList.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The list is assigned outside the try block, so it is non-null whenever a bean is
        // returned, even when "List" is missing.
        bean.patternList = patternList;

        return bean;
    }

    /**
     * 背景パターンのリストを取得する。
     * リスト自体を変更しても、原本には影響を与えないようにする
     *
     * @return 背景パターン
     */
    public List<String> getPatternList() {
        // The copy lets callers change the returned list without affecting later calls.
        List<String> list = new ArrayList<>();
        list.addAll(patternList);
        return list;
    }

    public int getVersion() {
        return version;
    }
}
