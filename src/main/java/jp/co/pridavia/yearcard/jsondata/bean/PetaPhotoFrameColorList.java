/*
 * Turns a "List" of [r, g, b] arrays into packed color ints and returns them through ColorList's
 * getColorList.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetaPhotoFrameColorList extends ColorList {

    public static final String JSON_FILE_NAME = "PetaPhotoFrameColorList.json";

    private List<Integer> colorList;

    public static PetaPhotoFrameColorList fromJson(JSONObject json) {
        if (json == null) return null;

        PetaPhotoFrameColorList color_list = new PetaPhotoFrameColorList();

        List<Integer> colorList = new ArrayList<>();

        try {
            // カラーリスト
            JSONArray list_array = json.getJSONArray("List");

            for (int i = 0; i < list_array.length(); i++) {
                //カラー情報
                JSONArray info_array = list_array.getJSONArray(i);

                // Only the first three values are used; an array with fewer than three throws,
                // which stops the loop but keeps the colors already added.
                int r = info_array.getInt(0);
                int g = info_array.getInt(1);
                int b = info_array.getInt(2);

                // Color.rgb sets alpha to 255; for example, [255, 0, 0] becomes 0xFFFF0000.
                int color = Color.rgb(r, g, b);

                colorList.add(color);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        color_list.colorList = colorList;

        return color_list;
    }

    /**
     * Returns a new list each time, so callers cannot change the stored colors.
     */
    @Override
    public List<Integer> getColorList() {
        List<Integer> list = new ArrayList<>();
        list.addAll(colorList);
        return list;
    }
}
