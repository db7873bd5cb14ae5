/*
 * Reads the order settings block that ParameterSync.getPlatformObject selects from the JSON by the
 * given key.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.List;

import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.files.ParameterSync;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderParam {
    public final static String JSON_FILE_NAME = "OrderParam.json";

    private final static String KEY_NO_ORDER_DESC = "noOrderDesc";
    private final static String KEY_ORDER_ENABLE = "orderEnable";
    private final static String KEY_ORDER_ENABLE_TYPE = "orderEnableType";
    private final static String KEY_ORDER_DESC = "orderDesc";
    private final static String KEY_ORDER_LIMIT = "orderLimit";
    private final static String KEY_MY_PAGE_ASP_ID = "mypageAspid";

    public String noOrderDesc;
    public int orderEnable;
    public List<Integer> orderEnableType;
    public String orderDesc;
    public int orderLimit;
    public String mypageAspid;

    public static OrderParam fromJson(JSONObject json, String key) {
        if (json == null) return null;

        OrderParam order_param = new OrderParam();

        try {
            JSONObject order_obj = ParameterSync.getPlatformObject(json, key);

            // The required keys are read in order, so the first missing one leaves it and every
            // later field at 0 or null.
            order_param.orderEnable = order_obj.getInt(KEY_ORDER_ENABLE);
            order_param.orderDesc = order_obj.getString(KEY_ORDER_DESC);
            order_param.noOrderDesc = order_obj.getString(KEY_NO_ORDER_DESC);
            order_param.orderLimit = order_obj.getInt(KEY_ORDER_LIMIT);
            order_param.orderEnableType = JsonUtils.getIntList(order_obj.getJSONArray(KEY_ORDER_ENABLE_TYPE));
            // This is the only optional key: it becomes "" when absent instead of throwing.
            order_param.mypageAspid = order_obj.optString(KEY_MY_PAGE_ASP_ID);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return order_param;
    }
}
