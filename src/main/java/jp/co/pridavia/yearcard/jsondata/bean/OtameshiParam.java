/*
 * Holds the trial-order (Otameshi) settings read from JSON: an enable flag, event name, image URL
 * and MD5, two order URLs, counts, card types and share-dialog texts. The object can also report
 * whether a page should be shown before ordering.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class OtameshiParam {
    public final static String JSON_FILE_NAME = "OtameshiParam.json";

    public final static int CARD_TYPE = 4; //お試しのカードタイプは4で固定

    private static final String KEY_VERSION = "Version";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_EVENT_NAME = "eventName";
    private static final String KEY_IMAGE_URL = "imageURL";
    private static final String KEY_IMAGE_MD5 = "imageMD5";
    private static final String KEY_ORDER_URL_1 = "orderUrl1";
    private static final String KEY_ORDER_URL_2 = "orderUrl2";
    private static final String KEY_COUNT = "count";
    private static final String KEY_NON_PREVIEW = "nonPreview";
    private static final String KEY_ORDER_TYPE = "orderType";
    private static final String KEY_SILVER_CARD_TYPE = "silverCardType";
    private static final String KEY_PRINT_CARD_TYPE = "printCardType";
    private static final String KEY_SHARE_ALERT_MESSAGE = "shareAlertMessage";
    private static final String KEY_SHARE_ALERT_OK_BUTTON = "shareAlertOKButton";
    private static final String KEY_SHARE_ALERT_LATER_BUTTON = "shareAlertLaterButton";
    private static final String KEY_SHARE_MESSAGE = "shareMessage";

    public int version;
    public int enable;
    public String eventName;
    public String imageUrl;
    public String imageMd5;
    public String orderUrl1;
    public String orderUrl2;
    public int count;
    public int nonPreview;
    public int orderType;
    public int silverCardType;
    public int printCardType;
    public String shareAlertMessage;
    public String shareAlertOkButton;
    public String shareAlertLaterButton;
    public String shareMessage;

    public static OtameshiParam fromJson(JSONObject json, String key) {
        if (json == null) return null;

        OtameshiParam otameshi_param = new OtameshiParam();

        try {
            // All sixteen keys are required and are read top-down. The first missing or mistyped
            // key leaves it and every later field at 0 or null, and the object is still returned.
            otameshi_param.version = json.getInt(KEY_VERSION);
            otameshi_param.enable = json.getInt(KEY_ENABLE);
            otameshi_param.eventName = json.getString(KEY_EVENT_NAME);
            otameshi_param.imageUrl = json.getString(KEY_IMAGE_URL);
            otameshi_param.imageMd5 = json.getString(KEY_IMAGE_MD5);
            otameshi_param.orderUrl1 = json.getString(KEY_ORDER_URL_1);
            otameshi_param.orderUrl2 = json.getString(KEY_ORDER_URL_2);
            otameshi_param.count = json.getInt(KEY_COUNT);
            otameshi_param.nonPreview = json.getInt(KEY_NON_PREVIEW);
            otameshi_param.orderType = json.getInt(KEY_ORDER_TYPE);
            otameshi_param.silverCardType = json.getInt(KEY_SILVER_CARD_TYPE);
            otameshi_param.printCardType = json.getInt(KEY_PRINT_CARD_TYPE);
            otameshi_param.shareAlertMessage = json.getString(KEY_SHARE_ALERT_MESSAGE);
            otameshi_param.shareAlertOkButton = json.getString(KEY_SHARE_ALERT_OK_BUTTON);
            otameshi_param.shareAlertLaterButton = json.getString(KEY_SHARE_ALERT_LATER_BUTTON);
            otameshi_param.shareMessage = json.getString(KEY_SHARE_MESSAGE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return otameshi_param;
    }

    /**
     * True only when orderUrl1 is non-empty. It is false both when the value is "" and when
     * parsing stopped before orderUrl1 was read, leaving it null.
     */
    public boolean needShowOrderBeforePage() {
        return orderUrl1 != null && !orderUrl1.isEmpty();
    }
}
