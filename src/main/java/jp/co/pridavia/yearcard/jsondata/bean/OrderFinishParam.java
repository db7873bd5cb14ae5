/*
 * Reads the settings for the order-finished screen, which has two optional blocks: the normal
 * order and the Otameshi order. Each block becomes a Data object.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.Date;

import jp.co.pridavia.yearcard.files.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderFinishParam {

    public static final String JSON_FILE_NAME = "OrderFinishParam.json";

    private static final String KEY_ORDER = "Order_2018";
    private static final String KEY_ORDER_OTAMESHI = "Otameshi";

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_DAY = "day";
    private static final String KEY_FIXED_DATE = "fixedDate";

    public Data orderParam;
    public Data otameshiParam;

    static public class Data {
        public boolean enabled;
        public String title;
        public String message;
        public int day;
        public Date fixedDate;

        /**
         * Every key is required; fixedDate is converted by JsonUtils.getDate.
         */
        public Data(JSONObject json) throws JSONException {
            enabled = json.getBoolean(KEY_ENABLED);
            title = json.getString(KEY_TITLE);
            message = json.getString(KEY_MESSAGE);
            day = json.getInt(KEY_DAY);
            fixedDate = JsonUtils.getDate(json, KEY_FIXED_DATE);
        }
    }

    public static OrderFinishParam fromJson(JSONObject json) {
        if (json == null) return null;

        OrderFinishParam finish_param = new OrderFinishParam();

        try {

            // The has() checks leave a missing block as null instead of failing. A malformed order
            // block still throws, though, and that also skips the Otameshi block.
            if (json.has(KEY_ORDER)) {
                JSONObject order_json = json.getJSONObject(KEY_ORDER);
                finish_param.orderParam = new Data(order_json);
            }

            if (json.has(KEY_ORDER_OTAMESHI)) {
                JSONObject otameshi_json = json.getJSONObject(KEY_ORDER_OTAMESHI);
                finish_param.otameshiParam = new Data(otameshi_json);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return finish_param;
    }
}
