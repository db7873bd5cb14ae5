/*
 * Parses the TopInfoParam JSON into a flat object holding a version number, image URL and name,
 * detail URL and a type string, with TYPE_MODAL and TYPE_OPEN_URL naming two type values.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TOP Alert(TopInfoParam.json)
 */
public class TopInfoParam {

    // JSONファイル名
    public static final String JSON_FILE_NAME = "TopInfoParam.json";

    // TopInfoParam.type
    public static final String TYPE_MODAL = "modal";
    public static final String TYPE_OPEN_URL = "openUrl";


    public int version;
    public String imageUrl;
    public String imageName;
    public String detailUrl;
    public String type;

    // Static --------------------------------------->

    // JSONからオブジェクト変換
    public static TopInfoParam fromJson(JSONObject json) {
        // Null input gives null. Fields are read in declaration order, and a missing key stops
        // reading there, leaving that and later fields at 0 or null while the partly filled object
        // is still returned.
        if (json == null) return null;

        TopInfoParam param = new TopInfoParam();
        try {
            param.version = json.getInt("Version");
            param.imageUrl = json.getString("imageUrl");
            param.imageName = json.getString("imageName");
            param.detailUrl = json.getString("detailUrl");
            param.type = json.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return param;
    }
}
