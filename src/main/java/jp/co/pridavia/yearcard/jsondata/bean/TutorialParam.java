/*
 * Reads the tutorial settings for one platform: ParameterSync.getPlatformObject selects that
 * platform's sub-object from the JSON, and enable and movieID are read from it.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import jp.co.pridavia.yearcard.files.ParameterSync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tutorial(TutorialParam.json)
 */
public class TutorialParam {

    // JSONファイル名
    public static final String JSON_FILE_NAME = "TutorialParam.json";

    // TutorialParam プロパティ名
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_MOVIE_ID = "movieID";

    public int enable;
    public String movieID;     // ムービーID

    // ---------------------------------------------->

    // JSONからParamに変換
    public static TutorialParam fromJson(JSONObject json, String platform) {
        // Unlike the sibling parsers there is no null check here, and an object is always
        // returned; a JSONException leaves enable at 0 and movieID null when thrown before they
        // are read.
        TutorialParam param = new TutorialParam();

        try {
            JSONObject platformObject = ParameterSync.getPlatformObject(json, platform);
            param.enable = platformObject.getInt(KEY_ENABLE);
            param.movieID = platformObject.getString(KEY_MOVIE_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }
}
