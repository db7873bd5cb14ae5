/*
 * Parses address stamp layouts from JSON sections named type_1, type_2, … into Items keyed by that
 * number. Each Item carries a canvas size, an orientation, a font and, for the zip code, phone,
 * address and name fields, a frame, a font size, a placeholder and, where present, a line count.
 * Frames are written as nested pair strings and become FrameData, whose right and bottom edges are
 * derived from the width and height.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.files.NestedPairParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressStampDataParam {
    public static final String JSON_FILE_NAME = "AddressData.json";

    /**
     * For example, String.format with 3 gives "type_3".
     */
    private static final String KEY_TYPE_BASE = "type_%1$d";
    private static final String KEY_FRAME_SIZE = "frameSize";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_FONT_FAMILY = "fontFamily";
    private static final String KEY_ZIP_CODE_FRAME = "zipCodeFrame";
    private static final String KEY_ZIP_CODE_FONT_SIZE = "zipCodeFontSize";
    private static final String KEY_ZIP_CODE_PLACE_HOLDER = "zipCodePlaceHolder";

    private static final String KEY_TEL_FRAME = "telFrame";
    private static final String KEY_TEL_FONT_SIZE = "telFontSize";
    private static final String KEY_TEL_PLACE_HOLDER = "telPlaceHolder";
    private static final String KEY_ADDRESS_FRAME = "addressFrame";
    private static final String KEY_ADDRESS_FONT_SIZE = "addressFontSize";
    private static final String KEY_ADDRESS_NUMBER_OF_LINES = "addressNumberOfLines";
    private static final String KEY_ADDRESS_PLACE_HOLDER = "addressPlaceHolder";

    private static final String KEY_NAME_FRAME = "nameFrame";
    private static final String KEY_NAME_FONT_SIZE = "nameFontSize";
    private static final String KEY_NAME_NUMBER_OF_LINES = "nameNumberOfLines";
    private static final String KEY_NAME_PLACE_HOLDER = "namePlaceHolder";


    public Map<Integer, Item> items;

    // "{ { left , top } , { width , height } }" 形式の文字列を枠データへ変換
    private static FrameData getFrameDataFromString(String str) {
        // For "{ { 10 , 20 } , { 100 , 30 } }", values becomes {{10,20},{100,30}}, giving left 10,
        // top 20, width 100, height 30.
        NestedPairParser parser = new NestedPairParser(str, 0);
        parser.parse();

        int[][] values = parser.getValues();

        FrameData frame = new FrameData();

        // This needs at least two pairs of at least two numbers each. A shorter result makes these
        // array reads throw ArrayIndexOutOfBoundsException, which the JSONException handler in
        // fromJson does not catch.
        frame.left = values[0][0];
        frame.top = values[0][1];

        frame.width = values[1][0];
        frame.height = values[1][1];

        return frame;
    }


    /**
     * Stores the origin and size; the opposite edges are computed on demand.
     */
    public static class FrameData {
        public int left;
        public int top;
        public int width;
        public int height;

        public Rect convertToRect() {
            // With left 10, top 20, width 100 and height 30, this gives Rect(10, 20, 110, 50).
            return new Rect(left(), top(), right(), bottom());
        }

        public int left() {
            return left;
        }

        public int top() {
            return top;
        }

        public int right() {
            return left + width;
        }

        public int bottom() {
            return top + height;
        }
    }

    public static class Item {
        public String title;
        public Point frameSize;
        public int orientation;
        public String fontFamily;

        public FrameData zipCodeFrame;
        public int zipCodeFontSize;
        public String zipCodePlaceHolder;

        public FrameData telFrame;
        public int telFontSize;
        public String telPlaceHolder;

        public FrameData addressFrame;
        public int addressFontSize;
        public int addressNumberOfLines;
        public String addressPlaceHolder;

        public FrameData nameFrame;
        public int nameFontSize;
        public int nameNumberOfLines;
        public String namePlaceHolder;

        public boolean isVertical() {
            // Only orientation 0 counts as vertical, so the -1 stored when "orientation" is
            // missing reads as not vertical.
            return orientation == 0;
        }
    }

    // JSON -> AddressStampDataParam　への変換
    public static AddressStampDataParam fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        AddressStampDataParam param = new AddressStampDataParam();

        param.items = new HashMap<>();

        try {
            // Numbering starts at 1 and stops at the first missing or non-object section. With
            // type_1, type_2 and type_4, only 1 and 2 are read.
            int no = 1;
            while (true) {
                JSONObject json = obj.optJSONObject(String.format(KEY_TYPE_BASE, no));
                if (json == null) {
                    break;
                }

                Item item = new Item();

                // Each get* call throws when its key is missing. That ends the whole loop: items
                // already stored stay in the map, and this one and all later ones are dropped.
                item.title = json.getString(KEY_TITLE);

                if (json.has(KEY_ORIENTATION)) {
                    item.orientation = json.getInt(KEY_ORIENTATION);
                } else {
                    item.orientation = -1;
                }

                item.fontFamily = json.getString(KEY_FONT_FAMILY);

                item.frameSize = JsonUtils.parsePoint(json.getString(KEY_FRAME_SIZE));

                item.zipCodeFrame = getFrameDataFromString(json.getString(KEY_ZIP_CODE_FRAME));
                item.zipCodeFontSize = json.getInt(KEY_ZIP_CODE_FONT_SIZE);
                item.zipCodePlaceHolder = json.getString(KEY_ZIP_CODE_PLACE_HOLDER);

                item.telFrame = getFrameDataFromString(json.getString(KEY_TEL_FRAME));
                item.telFontSize = json.getInt(KEY_TEL_FONT_SIZE);
                item.telPlaceHolder = json.getString(KEY_TEL_PLACE_HOLDER);

                item.addressFrame = getFrameDataFromString(json.getString(KEY_ADDRESS_FRAME));
                item.addressFontSize = json.getInt(KEY_ADDRESS_FONT_SIZE);
                item.addressNumberOfLines = json.getInt(KEY_ADDRESS_NUMBER_OF_LINES);
                item.addressPlaceHolder = json.getString(KEY_ADDRESS_PLACE_HOLDER);

                item.nameFrame = getFrameDataFromString(json.getString(KEY_NAME_FRAME));
                item.nameFontSize = json.getInt(KEY_NAME_FONT_SIZE);
                item.nameNumberOfLines = json.getInt(KEY_NAME_NUMBER_OF_LINES);
                item.namePlaceHolder = json.getString(KEY_NAME_PLACE_HOLDER);

                // Keys are the same 1-based numbers used in the section names.
                param.items.put(no, item);

                no ++;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return param;
    }
}
