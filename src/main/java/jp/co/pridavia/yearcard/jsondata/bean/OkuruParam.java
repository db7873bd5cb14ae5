/*
 * Reads the settings for the okuru feature: an enable flag, news options, several URLs and a slug,
 * plus a nested "List" object of strings that is parsed into OkuruListInfo. Parsing stops at the
 * first missing required key, and whatever was read before it is still returned.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class OkuruParam {
    public final static String JSON_FILE_NAME = "OkuruParam.json";

    public String version;
    public boolean enable;
    public boolean newsEnable;
    public String urlNews;
    public String newsTitleFlag;
    public String newsTitle;
    public String urlOrderComplete;
    public String urlApi;
    public String slug;
    public String openURL;
    public String storeURL;
    public String hostURL;
    public OkuruListInfo listInfo;

    public static class OkuruListInfo {
        public String notice;
        public String top;
        public String category;
        public String menu;
        public String complete;
        public String noticeAll;

        /**
         * Catches its own JSONException, so a missing key leaves that field and the later ones
         * null while the outer object keeps this partly filled instance.
         */
        private OkuruListInfo(JSONObject json) {

            try {
                notice = json.getString("notice");
                top = json.getString("top");
                category = json.getString("category");
                menu = json.getString("menu");
                complete = json.getString("complete");
                noticeAll = json.getString("notice_all");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static OkuruParam fromJson(JSONObject json) {
        if (json == null)
            return null;

        OkuruParam okuru_param = new OkuruParam();

        // Keys are read in this order. The first failure skips everything after it, including
        // listInfo, which then stays null.
        try {
            okuru_param.version = json.getString("Version");
            okuru_param.enable = json.getBoolean("enable");
            okuru_param.newsEnable = json.getBoolean("news_enable");
            okuru_param.urlNews = json.getString("url_news");
            okuru_param.newsTitleFlag = json.getString("news_title_flag");
            okuru_param.newsTitle = json.getString("news_title");

            okuru_param.urlOrderComplete = json.getString("url_order_complete");
            okuru_param.urlApi = json.getString("url_api");
            okuru_param.slug = json.getString("slug");
            okuru_param.openURL = json.getString("openURL");
            okuru_param.storeURL = json.getString("storeURL");
            okuru_param.hostURL = json.getString("hostURL");

            // A missing "List" object throws here, before listInfo is created.
            JSONObject info_json = json.getJSONObject("List");

            okuru_param.listInfo = new OkuruListInfo(info_json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return okuru_param;
    }
}
