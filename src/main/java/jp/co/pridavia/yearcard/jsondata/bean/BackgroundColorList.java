/*
 * Turns a JSON "List" of [red, green, blue] triples into packed color ints and hands out copies of
 * the list through the ColorList getter.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundColorList extends ColorList {
    public static final String JSON_FILE_NAME = "BackgroundColorList.json";

    private List<Integer> colorList;

    /**
     * JSON -> BackgroundColorList へ変換
     *
     * @return BackgroundColorList
     */
    public static BackgroundColorList fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        //初期化
        BackgroundColorList bean = new BackgroundColorList();
        List<Integer> colorList = new ArrayList<>();

        try {
            JSONArray list = obj.getJSONArray("List");
            for (int i = 0; i < list.length(); i++) {
                JSONArray data = list.getJSONArray(i);
                // Color.rgb sets alpha to 255, so for example [255, 0, 0] becomes 0xFFFF0000.
                colorList.add(Color.rgb(data.getInt(0), data.getInt(1), data.getInt(2)));
            }
        } catch (JSONException e) {
            // Colors parsed before a failing entry are kept, so a bad third triple leaves a
            // two-color list rather than an empty one.
            e.printStackTrace();
        }

        bean.colorList = colorList;

        return bean;
    }

    /**
     * 色リストを取得する。
     * リスト自体を変更しても、原本には影響を与えないようにする
     *
     * @return 色
     */
    @Override
    public List<Integer> getColorList() {
        // The list is copied, so callers can add, remove or reorder entries without changing the
        // parsed list.
        List<Integer> list = new ArrayList<>();
        list.addAll(colorList);
        return list;
    }
}
