/*
 * Parses a JSON list of RGB triples into packed Android color ints and exposes them as a
 * ColorList. fromJson builds the list once, and getColorList hands out copies of it.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextColorList extends ColorList {

    public static final String JSON_FILE_NAME = "TextColorList.json";

    private List<Integer> colorList;

    /**
     * Returns null only for null input. Each "List" entry must be an array of at least three ints,
     * where [255,0,0] becomes Color.rgb 0xFFFF0000 with full alpha. On a JSONException the colors
     * parsed before the failure are kept.
     */
    public static TextColorList fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        TextColorList instance = new TextColorList();
        List<Integer> colorList = new ArrayList<>();
        try {
            JSONArray listArray = json.getJSONArray("List");
            for (int i = 0; i < listArray.length(); i++) {
                JSONArray childArray = listArray.getJSONArray(i);
                int r = childArray.getInt(0);
                int g = childArray.getInt(1);
                int b = childArray.getInt(2);
                colorList.add(Color.rgb(r, g, b));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        instance.colorList = colorList;
        return instance;
    }

    /**
     * Returns a new list on each call, so callers can change it without altering the stored
     * colors.
     */
    @Override
    public List<Integer> getColorList() {
        List<Integer> list = new ArrayList<>();
        list.addAll(this.colorList);
        return list;
    }
}
