/*
 * Parses the font list JSON into entries that share one sample text, each with a title and a font
 * name. Font names found in FONT_MAPPING are replaced by their mapped name, both while parsing
 * entries and when callers pass a name through checkFont.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextFontList {
    public static final String JSON_FILE_NAME = "TextFontList.json";
    /**
     * A fixed table from four font names to replacement names. Both checkFont and the TextFont
     * constructor read it.
     */
    private static final Map<String, String> FONT_MAPPING = new HashMap<>();

    static {
        FONT_MAPPING.put("RodinNTLGPro-M", "NotoSansCJKjp-Regular");
        FONT_MAPPING.put("RodinNTLGPro-DB", "NotoSansCJKjp-Bold");
        FONT_MAPPING.put("HiraMinProN-W3", "NotoSerifCJKjp-Regular");
        FONT_MAPPING.put("HiraMinProN-W6", "SetoFont");
    }

    private String sampleText;
    private List<TextFont> textFonts;

    /**
     * Returns the mapped name if one exists, otherwise the input unchanged. For example,
     * "HiraMinProN-W3" gives "NotoSerifCJKjp-Regular", and null stays null.
     */
    public static String checkFont(String currentFontName) {
        if (currentFontName != null && FONT_MAPPING.containsKey(currentFontName)) {
            return FONT_MAPPING.get(currentFontName);
        }
        return currentFontName;
    }

    /**
     * Returns null only for null input. If "sampleText" or "List" is missing, the font list is
     * empty. If one entry is not an object, the entries read before it are kept.
     */
    public static TextFontList fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        TextFontList instance = new TextFontList();
        List<TextFont> textFontList = new ArrayList<>();
        try {
            instance.sampleText = json.getString("sampleText");
            JSONArray listArray = json.getJSONArray("List");
            for (int i = 0; i < listArray.length(); i++) {
                JSONObject childObj = listArray.getJSONObject(i);
                textFontList.add(new TextFont(childObj, instance.sampleText));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        instance.textFonts = textFontList;
        return instance;
    }

    public List<TextFont> getTextFonts() {
        return textFonts;
    }

    public static class TextFont {
        public String sampleText;
        public String title;
        public String fontName;

        /**
         * A missing "title" leaves both title and fontName null, and a missing "fontName" leaves
         * only fontName null. The exception is swallowed, so the entry is still added to the list.
         */
        private TextFont(JSONObject json, String sampleText) {
            this.sampleText = sampleText;
            try {
                this.title = json.getString("title");
                String title = json.getString("fontName");
                this.fontName = FONT_MAPPING.containsKey(title) ? FONT_MAPPING.get(title) : title;
            } catch (JSONException ex) {
            }
        }
    }
}
