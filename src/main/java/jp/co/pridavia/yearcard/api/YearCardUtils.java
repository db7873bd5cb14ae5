/*
 * Maps order options to the numeric codes used in orders and builds image and order URLs.
 * getProductCode encodes the silver, direct-address and event choices, and isSilverCode and
 * isDirectAddressCode read them back from a product code. getOrderCode relies on isSilverCode in
 * test mode. buildImageUrl joins the public S3 host with the image keys from S3Util.
 */
package jp.co.pridavia.yearcard.api;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;

import jp.co.pridavia.yearcard.amazonaws.S3Util;
import jp.co.pridavia.yearcard.config.ServerPorts;

public class YearCardUtils {

    public static String getImageMimeType() {
        return "image/jpeg";
    }

    // 商品コード
    public static int getProductCode(boolean silver, boolean directAddress, boolean eventMode) {
        // For example, silver true with directAddress and eventMode false gives 35001. When
        // eventMode is true, directAddress is ignored.
        int result;

        if (eventMode) {
            result = silver ? 9035002 : 9035003;
        } else {
            if (silver) {
                result = directAddress ? 35002 : 35001;
            } else {
                result = directAddress ? 35003 : 35004;
            }
        }

        return result;
    }

    // 印刷レイアウトコード
    public static int getPrintMode(boolean both, boolean large) {
        // Returns 3 only when both is true and large is false; for example, (true, false) gives 3
        // and (true, true) gives 0.
        return (!large && both) ? 3 : 0;
    }

    // 枠コード
    public static int getFrameType(boolean eventMode, boolean deliveryForced) {
        // -1 means no frame code and is returned only when eventMode and deliveryForced are false.
        return (eventMode || deliveryForced) ? 13 : -1;
    }

    // 注文コード
    public static int getOrderCode(boolean directAddress, boolean isTest, int productCode) {
        // In test mode only productCode decides and directAddress is ignored; outside test mode
        // productCode is ignored.
        if (isTest) {
            return isSilverCode(productCode) ? 2000 : 2001;
        } else {
            return directAddress ? 2001 : 2000;
        }
    }

    // 通信キャリアコード操作
    public static int getCarrierCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator string is compared exactly, and only the three listed codes are
        // returned as numbers. Any other value, including null, gives -1.
        String operator = telephonyManager.getSimOperator();

        if (operator == null) {
            return -1;
        }
        if (operator.equals("44010")) {
            // NTT_DOCOMO
            return 44010;
        } else if (operator.equals("44020")) {
            // SOFTBANK_MOBILE
            return 44020;
        } else if (operator.equals("44070")) {
            // KDDI
            return 44070;
        }
        return -1;
    }

    public static boolean isSilverCode(int productCode) {
        // Covers every silver code that getProductCode produces: 35001, 35002 and the event code
        // 9035002.
        switch (productCode){
            case 35001:
            case 35002:
            case 9035002:
                return true;
            default:
                return false;
        }
    }


    public static boolean isDirectAddressCode(int productCode) {
        // Event codes never count as direct address here, which matches getProductCode ignoring
        // directAddress in event mode.
        switch (productCode){
            case 35002:
            case 35003:
                return true;
            default:
                return false;
        }
    }

    public static class ProductIds {
        public static int primaryId = 91000;
        public static int secondaryId = 91000;

        public static String getVersionId(boolean isLrg, boolean isPri, boolean isTest) {
            // Outside test mode this returns the ServerPorts value. In test mode it returns
            // primaryId or secondaryId; both start at 91000 and are public mutable statics.
            return String.valueOf(!isTest
                    ? (isPri
                    ? ServerPorts.primaryPort
                    : ServerPorts.secondaryPort)
                    : (isPri ? primaryId : secondaryId));
        }
    }

    public static String buildImageUrl(int serviceType, boolean isLarge, boolean isTry, boolean isMultiPrint, String imgName) {
        String key = "";
        String urlRoot = "https://s3-ap-northeast-1.amazonaws.com/";
        String url = "";

        if(isMultiPrint) {
            key = urlRoot + S3Util.getMultiPrintImageKey(serviceType, isTry) + File.separator;
        } else if(isLarge){
            key = urlRoot + S3Util.getLargeImageKey(serviceType, isTry) + File.separator;
        } else {
            key = urlRoot + S3Util.getStandardImageKey(serviceType, isTry) + File.separator;
        }
        url = key + imgName + ".jpg";
        return url;
    }

    public static String getOrderUrl(final boolean isTest, String custom) {
        // In test mode the custom URL is ignored. Outside test mode, a null custom value falls
        // back to the default order page.
        return isTest
                ? "https://year-card-pages.s3.amazonaws.com/oshare/page/info/order_otameshi_android.html"
                : (custom == null ? "http://yearcard.pridavia.co.jp/order.html" : custom);
    }
}
