/*
 * Parses the template order list JSON into two parallel structures and answers which order
 * settings apply to a given template number. Under "List", each "OrderInfo_<n>" array holds the
 * template numbers belonging to one group. Under "OrderInfo", the entry with the same key holds
 * that group's order settings. fromJson must run first, because the lookup methods read the list
 * and orderInfo fields it fills in. A lookup finds the group key for a template number in the list
 * section, then fetches that key's settings from orderInfo.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.util.TextFormatUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateOrderList {

    public static final String JSON_FILE_NAME = "TemplateOrderList.json";
    public static final int FLAG_NOT_ALLOW = 0;
    public static final int FLAG_ALLOW = 1;
    private static final String KEY_ORDER_INFO = "OrderInfo";
    private static final String KEY_ORDER_INFO_PREFIX = KEY_ORDER_INFO + "_";
    /**
     * Expands to keys such as "OrderInfo_0" and "OrderInfo_1". The same names are used in both
     * JSON sections, which is what links a template group to its order settings.
     */
    private static final String KEY_ORDER_INFO_D = KEY_ORDER_INFO_PREFIX + "%1$d";
    private static final String KEY_ASP_ID_ADDRESS_DIRECT = "aspIdAddressDirect";
    private static final String KEY_ASP_ID_ADDRESS_DELIVERY = "aspIdAddressDelivery";
    private static final String KEY_ASP_ID_NON_ADDRESS = "aspIdNonAddress";
    private static final String KEY_ASP_ID_ADDRESS_DIRECT_SILVER = "aspIdAddressDirectSilver";
    private static final String KEY_ASP_ID_ADDRESS_DELIVERY_SILVER = "aspIdAddressDeliverySilver";
    private static final String KEY_ASP_ID_NON_ADDRESS_SILVER = "aspIdNonAddressSilver";
    private static final String KEY_ASP_ID_ADDRESS_DIRECT_PRINT = "aspIdAddressDirectPrint";
    private static final String KEY_ASP_ID_ADDRESS_DELIVERY_PRINT = "aspIdAddressDeliveryPrint";
    private static final String KEY_ASP_ID_NON_ADDRESS_PRINT = "aspIdNonAddressPrint";
    private static final String KEY_ASP_ID_OTAMESHI_PRINT = "aspIdOtameshiPrint";
    private static final String KEY_ASP_ID_OTAMESHI_SILVER = "aspIdOtameshiSilver";
    private static final String KEY_TEMPLATE_MODE = "templateMode";
    private static final String KEY_TEMPLATE_TYPE = "templateType";
    private static final String KEY_PRICE_TABLE_SILVER = "priceTableSilver";
    private static final String KEY_PRICE_TABLE_PRINT = "priceTablePrint";
    private static final String KEY_PRICE_SILVER = "priceSilver";
    private static final String KEY_PRICE_PRINT = "pricePrint";
    private static final String KEY_TEMPLATE_TYPE_NAME = "templateTypeName";
    private static final String KEY_ORDER_URL_1 = "orderUrl1";
    private static final String KEY_ORDER_URL_2 = "orderUrl2";
    private static final String KEY_ORDER_FINISH_URL = "orderFinishUrl";
    private static final String KEY_SNS_FLAG = "snsFlag";
    private static final String KEY_NON_PREVIEW = "nonPreview";
    private static final String KEY_ORDER_TYPE = "orderType";
    private static final String KEY_LIST = "List";
    /**
     * Groups of template numbers, in the same order as the numbered keys. This stays null if the
     * "List" object is missing.
     */
    public ListData list;
    /**
     * Order settings keyed by node name. This stays null if the "List" or "OrderInfo" section
     * fails to parse, because it is assigned only after every entry has been read.
     */
    public OrderInfo orderInfo;

    /**
     * Returns null only for null input. On a JSONException the stack trace is printed and the
     * partly filled instance is returned. In that case list and orderInfo may be null, so callers
     * cannot assume both are set.
     */
    public static TemplateOrderList fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        TemplateOrderList instance = new TemplateOrderList();
        try {
            // getJSONObject throws if "List" is absent. The catch block then skips everything that
            // follows, leaving both fields null.
            JSONObject listObj = json.getJSONObject(KEY_LIST);

            ListData listData = new ListData();
            listData.orderInfos = new ArrayList<>();

            int orderInfoNo = 0;
            // Numbering starts at 0 and stops at the first missing index. With keys OrderInfo_0,
            // OrderInfo_1 and OrderInfo_3, only groups 0 and 1 are read.
            while (true) {
                String keyName = String.format(KEY_ORDER_INFO_D, orderInfoNo);
                JSONArray listArray = listObj.optJSONArray(keyName);
                if (listArray == null) {
                    break;
                }
                ListOrderInfoData orderData = new ListOrderInfoData();
                // The key name is stored so that getOrderInfoItemByTemplateNo can later use it as
                // the lookup key into orderInfo.items.
                orderData.nodeName = keyName;
                orderData.list = JsonUtils.getStringList(listArray);
                listData.orderInfos.add(orderData);

                orderInfoNo++;
            }
            instance.list = listData;

            JSONObject orderInfoObj = json.getJSONObject(KEY_ORDER_INFO);

            OrderInfo orderInfo = new OrderInfo();
            // LinkedHashMap keeps the items in ascending key order, matching the order in which
            // the loop reads them.
            orderInfo.items = new LinkedHashMap<>();
            int orderNo = 0;
            while (true) {
                // This uses the same numbering from 0 as the list section, so each "OrderInfo_<n>"
                // settings object lines up with the group of the same name.
                String keyName = String.format(KEY_ORDER_INFO_D, orderNo);
                JSONObject infoObj = orderInfoObj.optJSONObject(keyName);
                if (infoObj == null) {
                    break;
                }

                OrderInfoItem info = new OrderInfoItem();
                // Every field below is read with getInt or getString, so all of them are required.
                // A single missing or mistyped key throws, abandons the whole settings section and
                // leaves orderInfo null, even though list has already been set.
                info.aspIdAddressDirect = infoObj.getInt(KEY_ASP_ID_ADDRESS_DIRECT);
                info.aspIdAddressDelivery = infoObj.getInt(KEY_ASP_ID_ADDRESS_DELIVERY);
                info.aspIdNonAddress = infoObj.getInt(KEY_ASP_ID_NON_ADDRESS);

                info.aspIdAddressDirectSilver = infoObj.getString(KEY_ASP_ID_ADDRESS_DIRECT_SILVER);
                info.aspIdAddressDeliverySilver = infoObj.getString(KEY_ASP_ID_ADDRESS_DELIVERY_SILVER);
                info.aspIdNonAddressSilver = infoObj.getString(KEY_ASP_ID_NON_ADDRESS_SILVER);
                info.aspIdAddressDirectPrint = infoObj.getString(KEY_ASP_ID_ADDRESS_DIRECT_PRINT);
                info.aspIdAddressDeliveryPrint = infoObj.getString(KEY_ASP_ID_ADDRESS_DELIVERY_PRINT);
                info.aspIdNonAddressPrint = infoObj.getString(KEY_ASP_ID_NON_ADDRESS_PRINT);

                info.aspIdOtameshiPrint = infoObj.getString(KEY_ASP_ID_OTAMESHI_PRINT);
                info.aspIdOtameshiSilver = infoObj.getString(KEY_ASP_ID_OTAMESHI_SILVER);

                info.templateMode = infoObj.getInt(KEY_TEMPLATE_MODE);
                info.templateType = infoObj.getInt(KEY_TEMPLATE_TYPE);

                info.priceTableSilver = infoObj.getInt(KEY_PRICE_TABLE_SILVER);
                info.priceTablePrint = infoObj.getInt(KEY_PRICE_TABLE_PRINT);
                info.priceSilver = infoObj.getInt(KEY_PRICE_SILVER);
                info.pricePrint = infoObj.getInt(KEY_PRICE_PRINT);

                info.templateTypeName = infoObj.getString(KEY_TEMPLATE_TYPE_NAME);

                info.orderUrl1 = infoObj.getString(KEY_ORDER_URL_1);
                info.orderUrl2 = infoObj.getString(KEY_ORDER_URL_2);
                info.orderFinishUrl = infoObj.getString(KEY_ORDER_FINISH_URL);

                info.snsFlag = infoObj.getInt(KEY_SNS_FLAG);

                info.nonPreview = infoObj.getInt(KEY_NON_PREVIEW);

                info.orderType = infoObj.getInt(KEY_ORDER_TYPE);

                orderInfo.items.put(keyName, info);

                orderNo++;
            }

            // Assigned only after the loop finishes cleanly, so orderInfo is never left holding a
            // partial map.
            instance.orderInfo = orderInfo;

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The instance is returned even when parsing failed part way through.
        return instance;
    }

    /**
     * Returns the settings for the template's templateID, or null when the parameter is null or no
     * group matches.
     */
    public OrderInfoItem getOrderInfoItem(TemplateParam tParam) {
        if (tParam == null) {
            return null;
        }
        return getOrderInfoItemByTemplateNo(tParam.templateID);
    }

    /**
     * Takes two steps. It finds the first group whose number list contains templateNo, then looks
     * that group's node name up in orderInfo.items. The list field must have been set by fromJson.
     */
    public OrderInfoItem getOrderInfoItemByTemplateNo(String templateNo) {
        String targetKey = null;
        // Groups are scanned in key order and the first match wins. If a template number appears
        // in two groups, the lower-numbered group is used.
        for (ListOrderInfoData item : list.orderInfos) {
            for (String no : item.list) {
                if (TextFormatUtil.equalsSafe(no, templateNo)) {
                    targetKey = item.nodeName;
                    break;
                }
            }

            if (targetKey != null) {
                break;
            }
        }

        // A template number that is in no group gives null without touching orderInfo.
        if (targetKey == null) {
            return null;
        }

        if (orderInfo == null) {
            return null;
        }

        // This can still be null if the matching group has no settings object of the same name.
        return orderInfo.items.get(targetKey);
    }


    public static class ListData {
        public List<ListOrderInfoData> orderInfos;
    }

    /**
     * One numbered group: its key name and the template numbers it covers.
     */
    public static class ListOrderInfoData {
        public String nodeName;
        public List<String> list = new ArrayList<>();

        ListOrderInfoData() {}
    }

    /**
     * Holds the parsed settings map, filled only by fromJson.
     */
    public static class OrderInfo {
        public LinkedHashMap<String, OrderInfoItem> items;
    }

    /**
     * Settings for one template group. fromJson reads every field below from the JSON.
     */
    public static class OrderInfoItem {
        public int aspIdAddressDirect;
        public int aspIdAddressDelivery;
        public int aspIdNonAddress;

        public String aspIdAddressDirectSilver;
        public String aspIdAddressDeliverySilver;
        public String aspIdNonAddressSilver;

        public String aspIdAddressDirectPrint;
        public String aspIdAddressDeliveryPrint;
        public String aspIdNonAddressPrint;

        public String aspIdOtameshiPrint;
        public String aspIdOtameshiSilver;

        public int templateMode;
        public int templateType;

        public int priceTableSilver;
        public int priceTablePrint;
        public int priceSilver;
        public int pricePrint;
        /**
         * 注文テンプレートのタイプ名
         */
        public String templateTypeName;
        public String orderUrl1;
        public String orderUrl2;
        public String orderFinishUrl;
        /**
         * 0:SNSなし、1:SNSあり
         */
        public int snsFlag = 1;
        public int nonPreview;
        public int orderType;


        /**
         * Returns false only when templateMode is 7 or 8, and true for every other mode.
         */
        public boolean getEnableDeliverType() {
            return !((templateMode == 7) || (templateMode == 8));
        }

        /**
         * Maps templateMode to a product type: modes 1 and 6 give 1, modes 2 and 8 give 2, and
         * anything else gives 0. For example, mode 7 returns 0, and it also disables the deliver
         * type above.
         */
        public int getEnableProductType() {
            if (templateMode == 1 || templateMode == 6) {
                return 1;
            } else if (templateMode == 2 || templateMode == 8) {
                return 2;
            } else {
                return 0;
            }
        }
    }
}
