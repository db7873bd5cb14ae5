/*
 * Reads three integer on/off flags: present image, review and top-screen order info. Each flag
 * section holds objects keyed by template version plus an "else" fallback, and the entry chosen
 * for the given templateVersion supplies the "enable" value.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class AppFlagList {

    public static final String JSON_FILE_NAME = "AppFlagList.json";

    //JSONキー
    private static final String KEY_PRESENT_FLAG = "PresentFlag";
    private static final String KEY_REVIEW_FLAG = "ReviewFlag";
    private static final String KEY_TOP_ORDER_INFO_FLAG = "TopOrderInfoFlag";
    private static final String KEY_ELSE = "else";
    private static final String KEY_ENABLE ="enable";

    public int presentEnable;     //プレゼント画像のon/off
    public int reviewEnable;      //レビュー機能のon/off
    public int topOrderInfoEnable; //トップ画面の注文情報表示のon/off

    /**
     * JSON -> AppFlagList へ変換
     *
     * @return AppFlagList
     */
    public static AppFlagList fromJson(JSONObject obj, String templateVersion) {
        if (obj == null) {
            return null;
        }

        //初期化
        AppFlagList bean = new AppFlagList();
        // The flags are read in order. A failure on one leaves it and any later flags at 0, while
        // earlier ones keep their values.
        try {
            //プレゼント
            bean.presentEnable = getEnable(obj.getJSONObject(KEY_PRESENT_FLAG), templateVersion);

            //レビュー
            bean.reviewEnable = getEnable(obj.getJSONObject(KEY_REVIEW_FLAG), templateVersion);

            //トップ画面の注文情報
            bean.topOrderInfoEnable = getEnable(obj.getJSONObject(KEY_TOP_ORDER_INFO_FLAG), templateVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bean;
    }

    public static int getEnable(JSONObject data, String templateVersion) throws JSONException {
        // For example, with templateVersion "v2", a section containing "v2" uses that object's
        // enable. Otherwise it uses the "else" object, and getJSONObject throws when that is also
        // absent.
        JSONObject flag =  data.optJSONObject(templateVersion);

        if( flag == null ) {
            flag = data.getJSONObject(KEY_ELSE);
        }

        return flag.getInt(KEY_ENABLE);
    }

}
