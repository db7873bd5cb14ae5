/*
 * Parses one template's layout JSON into its identifiers, orientation and lists of positioned
 * areas, which are photos, character areas, labels, stamps and years. Each area keeps an origin
 * and a size as points. fromJson fills every field, and the accessor methods read them afterwards.
 * getTextColor takes its value from the first label, and debugInfo dumps the parsed values plus
 * the file names in the template's directory.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;
import android.graphics.Point;

import io.fogl.nenga.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.files.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateParam {

    /**
     * The orientation codes used both at template level and on each Label. When the JSON omits the
     * value, the default is ORIENTATION_HORIZONTAL (1).
     */
    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    private static final String KEY_GROUP_ID = "groupID";
    private static final String KEY_TEMPLATE_ID = "templateID";
    private static final String KEY_BASE_CHANGE = "baseChange";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_PHOTOS = "photos";
    private static final String KEY_CHARA_AREAS = "charaArea";
    private static final String KEY_LABELS = "labels";
    private static final String KEY_FONT_SIZE = "fontSize";
    private static final String KEY_FONT_NAME = "fontName";
    private static final String KEY_COLOR = "color";
    private static final String KEY_NUMBER_OF_LINE = "numberOfLine";
    private static final String KEY_DEFAULT_TEXT = "defaultText";
    private static final String KEY_STAMPS = "stamps";
    private static final String KEY_YEARS = "years";
    private static final String KEY_SIZE = "size";
    private static final String KEY_ORIGIN = "origin";

    public String groupID;
    public String templateID;
    public int baseChange;
    public int orientation;
    public List<TemplateParam.Photo> photos;
    /**
     * Starts as an empty list, so unlike the other lists it is not null on a freshly constructed
     * instance.
     */
    public List<TemplateParam.CharaArea> charaAreas = new ArrayList<>();
    public List<TemplateParam.Label> labels;
    public List<TemplateParam.Stamp> stamps;
    public List<TemplateParam.Stamp> years;

    /**
     * Returns null only for null input. groupID and templateID are required, while every array is
     * optional and becomes an empty list when absent. On a JSONException the trace is printed and
     * the instance is returned with the fields set up to that point. Lists after the failure stay
     * null, except charaAreas, which keeps its initial empty list.
     */
    public static TemplateParam fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        TemplateParam instance = new TemplateParam();
        try {
            instance.groupID = json.getString(KEY_GROUP_ID);
            // optInt gives 0 when the key is missing, which debugInfo reports as the non-1 case.
            instance.baseChange = json.optInt(KEY_BASE_CHANGE);
            instance.templateID = json.getString(KEY_TEMPLATE_ID);
            // A template without "orientation" is treated as horizontal, so isPortrait returns
            // false for it.
            instance.orientation = json.optInt(KEY_ORIENTATION, ORIENTATION_HORIZONTAL);

            JSONArray photoArray = json.optJSONArray(KEY_PHOTOS);
            List<Photo> photoList = new ArrayList<>();
            if (photoArray != null) {
                for (int pIndex = 0; pIndex < photoArray.length(); pIndex++) {
                    JSONObject photoObj = photoArray.getJSONObject(pIndex);
                    Photo photo = new Photo();
                    // origin and size are required strings turned into points by
                    // JsonUtils.parsePoint. A missing key in any single photo aborts the rest of
                    // the parse.
                    photo.origin = JsonUtils.parsePoint(photoObj.getString(KEY_ORIGIN));
                    photo.size = JsonUtils.parsePoint(photoObj.getString(KEY_SIZE));

                    photoList.add(photo);
                }
            }
            instance.photos = photoList;

            JSONArray charaAreaArray = json.optJSONArray(KEY_CHARA_AREAS);
            List<CharaArea> charaAreaList = new ArrayList<>();
            if (charaAreaArray != null) {
                for (int cIndex = 0; cIndex < charaAreaArray.length(); cIndex++) {
                    JSONObject charaAreaObj = charaAreaArray.getJSONObject(cIndex);
                    CharaArea charaArea = new CharaArea();
                    charaArea.origin = JsonUtils.parsePoint(charaAreaObj.getString(KEY_ORIGIN));
                    charaArea.size = JsonUtils.parsePoint(charaAreaObj.getString(KEY_SIZE));

                    charaAreaList.add(charaArea);
                }
            }
            instance.charaAreas = charaAreaList;

            JSONArray labelArray = json.optJSONArray(KEY_LABELS);
            List<Label> labelList = new ArrayList<>();
            if (labelArray != null) {
                for (int lIndex = 0; lIndex < labelArray.length(); lIndex++) {
                    JSONObject labelObj = labelArray.getJSONObject(lIndex);
                    Label label = new Label();
                    label.origin = JsonUtils.parsePoint(labelObj.getString(KEY_ORIGIN));
                    label.size = JsonUtils.parsePoint(labelObj.getString(KEY_SIZE));
                    // fontSize, fontName, color and defaultText are required for each label.
                    // numberOfLine defaults to 0, and orientation defaults to horizontal.
                    label.fontSize = labelObj.getInt(KEY_FONT_SIZE);
                    label.fontName = labelObj.getString(KEY_FONT_NAME);
                    // The color is read from a JSON array and converted to an int by
                    // JsonUtils.parseColor. getTextColor later returns this value.
                    label.color = JsonUtils.parseColor(labelObj.getJSONArray(KEY_COLOR));
                    label.defaultText = labelObj.getString(KEY_DEFAULT_TEXT);
                    label.numberOfLine = labelObj.optInt(KEY_NUMBER_OF_LINE);
                    label.orientation = labelObj.optInt(KEY_ORIENTATION, ORIENTATION_HORIZONTAL);

                    labelList.add(label);
                }
            }
            instance.labels = labelList;

            JSONArray stampArray = json.optJSONArray(KEY_STAMPS);
            List<Stamp> stampList = new ArrayList<>();
            if (stampArray != null) {
                for (int sIndex = 0; sIndex < stampArray.length(); sIndex++) {
                    JSONObject stampObj = stampArray.getJSONObject(sIndex);
                    Stamp stamp = new Stamp();
                    stamp.origin = JsonUtils.parsePoint(stampObj.getString(KEY_ORIGIN));
                    stamp.size = JsonUtils.parsePoint(stampObj.getString(KEY_SIZE));

                    stampList.add(stamp);
                }
            }
            instance.stamps = stampList;

            // Year areas use the same Stamp type as stamps, so they also get center().
            JSONArray yearArray = json.optJSONArray(KEY_YEARS);
            List<Stamp> yearList = new ArrayList<>();
            if (yearArray != null) {
                for (int yIndex = 0; yIndex < yearArray.length(); yIndex++) {
                    JSONObject yearObj = yearArray.getJSONObject(yIndex);
                    Stamp year = new Stamp();
                    year.origin = JsonUtils.parsePoint(yearObj.getString(KEY_ORIGIN));
                    year.size = JsonUtils.parsePoint(yearObj.getString(KEY_SIZE));

                    yearList.add(year);
                }
            }
            instance.years = yearList;

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return instance;
    }

    /**
     * Builds a multi-line text dump of the parsed values: counts and geometry for photos, labels,
     * stamps and years, but not charaAreas. It then lists the entries of this template's
     * directory. It reads every list directly, so it relies on fromJson having completed.
     */
    public String debugInfo(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("====templateParams====");
        builder.append("\n");
        builder.append("groupID:" + groupID);
        builder.append("\n");
        builder.append("templateID:" + templateID);
        builder.append("\n");
        // Only baseChange == 1 prints the first label. Any other value, including the default 0,
        // prints the second.
        builder.append("baseChange(" + baseChange + "):" + (baseChange == 1 ? "可能" : "不可"));
        builder.append("\n");
        builder.append("orientation(" + orientation + "):" + (isPortrait() ? "縦" : "横"));
        builder.append("\n");
        builder.append("photos:" + photos.size());
        builder.append("\n");
        for (Photo photo : photos) {
            builder.append("\t origin(" + photo.origin.x + "," + photo.origin.y + ") " +
                           "size(" + photo.size.x + "," + photo.size.y + ")");
            builder.append("\n");
        }
        builder.append("labels:" + labels.size());
        builder.append("\n");
        for (Label label : labels) {
            builder.append("\t origin(" + label.origin.x + "," + label.origin.y + ") " +
                           "size(" + label.size.x + "," + label.size.y + ") " +
                           "font:" + label.fontSize);
            builder.append("\n");
        }
        builder.append("stamps:" + stamps.size());
        builder.append("\n");
        for (Stamp stamp : stamps) {
            builder.append("\t origin(" + stamp.origin.x + "," + stamp.origin.y + ") " +
                           "size(" + stamp.size.x + "," + stamp.size.y + ")");
            builder.append("\n");
        }
        builder.append("years:" + years.size());
        builder.append("\n");
        for (Stamp stamp : years) {
            builder.append("\t origin(" + stamp.origin.x + "," + stamp.origin.y + ") " +
                           "size(" + stamp.size.x + "," + stamp.size.y + ")");
            builder.append("\n");
        }
        // The directory is the templates directory joined with a name formatted from a string
        // resource and templateID.
        String path = DirectoryPaths.getTemplatesDir(context) + File.separator +
                      context.getResources().getString(R.string.file_name_template_base_no,
                                                       templateID);
        File file = new File(path);
        String[] fileNames = file.list();
        builder.append("====templateFiles====");
        builder.append("\n");
        for (String name : fileNames) {
            builder.append(name);
            builder.append("\n");
        }
        builder.append("===================");
        return builder.toString();
    }

    /**
     * Same as getTextColor(null). It returns null when the template has no labels.
     */
    public Integer getTextColor() {
        return getTextColor(null);
    }

    /**
     * True only when orientation is 0. The fromJson default of 1 therefore means landscape.
     */
    public boolean isPortrait() {
        return (orientation == ORIENTATION_VERTICAL);
    }

    /**
     * Uses only the first label's color and ignores any others. With an empty labels list it
     * returns defaultColor unchanged.
     */
    public Integer getTextColor(Integer defaultColor) {
        Label firstLabel = null;
        if (labels.size() > 0) {
            firstLabel = labels.get(0);
        }
        return firstLabel != null ? Integer.valueOf(firstLabel.color) : defaultColor;
    }

    public static class Photo {
        public Point origin;
        public Point size;
    }

    public static class Label {
        public Point origin;
        public Point size;
        public int fontSize;
        public String fontName;
        public int color;
        public int numberOfLine;
        public String defaultText;
        public int orientation;
    }

    /**
     * A positioned rectangle used for both stamps and year areas.
     */
    public static class Stamp {
        public Point origin;
        public Point size;

        /**
         * Adds half the size to the origin using integer division. For origin (10,20) and size
         * (5,8), the result is (10+2, 20+4) = (12,24).
         */
        public Point center() {
            return new Point(origin.x + (size.x / 2), origin.y + (size.y / 2));
        }
    }

    public static class CharaArea {
        public Point origin;
        public Point size;
    }
}
