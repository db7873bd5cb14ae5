/*
 * Parses the top-screen notice list JSON into TopInfo entries and keeps only those that may be
 * shown now. fromJson reads "Version" and the "List" array, builds a TopInfo from each element,
 * and TopInfo derives its TopInfoType from the transitionPage string through TopInfoType.find.
 * Each entry is then kept only when isValid approves its type, which for some types reads app
 * preferences or the installed version name.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.pridavia.yearcard.loader.appinfo.PackageInfoUtil;
import jp.co.pridavia.yearcard.prefs.AppPrefs;

/**
 * TOPお知らせリスト(TopInfoList.json)
 */
public class TopInfoList {

    // JSONファイル名
    public static final String JSON_FILE_NAME = "TopInfoList.json";

    // TopInfo.type
    public enum TopInfoType {
        Otameshi("otameshi"),
        Review("review"),
        Survey("survey"),
        Category("category"),
        OpenUrl("openUrl"),
        Browser("browser"),
        WebView("webview"),
        CountDownStart("countDownStart"),
        CountDownOrder("countDownOrder"),
        Unknown(""),
        ;

        private String id;
        TopInfoType(String s) {
            id = s;
        }

        /**
         * Linear scan over the constants comparing ids exactly, so "browser" maps to Browser but
         * "Browser" falls back to Unknown; a null id also yields Unknown because equals(null) is
         * false.
         */
        public static TopInfoType find(String id) {
            TopInfoType type = Unknown;
            for (TopInfoType ti : TopInfoType.values()) {
                if (ti.id.equals(id)) {
                    type = ti;
                    break;
                }
            }
            return type;
        }
    }

    // お知らせリスト

    public int version;
    public List<TopInfo> topInfos;
    public Map<String, Bitmap> bitmaps;

    public static class TopInfo {
        public String imageUrl;
        public String imageName;

        public String transitionPage; // 遷移先
        public String note;
        public TopInfoType type;

        /**
         * type is assigned last, so if any of the four keys is missing the JSONException skips it
         * and type stays null, which fromJson uses to drop the entry.
         */
        private TopInfo(JSONObject json) {
            try {
                imageUrl = json.getString("imageUrl");
                imageName = json.getString("imageName");
                transitionPage = json.getString("transitionPage");
                note = json.getString("note");
                type = TopInfoType.find(transitionPage);
            } catch (JSONException e) {
            }
        }

        public TopInfo(String imageUrl, String imageName, String transitionPage, String note) {
            this.imageUrl = imageUrl;
            this.imageName = imageName;
            this.transitionPage = transitionPage;
            this.note = note;
            this.type = TopInfoType.find(transitionPage);
        }
    }

    /**
     * Returns null only for a null json. A missing "Version" or "List", or a non-object element,
     * ends the loop early; entries added before that are kept and topInfos is still set to a
     * non-null list.
     */
    public static TopInfoList fromJson(JSONObject json, Context context) {
        if (json == null) return null;

        TopInfoList topInfoList = new TopInfoList();
        List<TopInfo> topInfos = new ArrayList<>();
        try {
            topInfoList.version = json.getInt("Version");
            JSONArray array = json.getJSONArray("List");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                TopInfo info = new TopInfo(jo);
                // A null type means TopInfo parsing failed partway, so such entries never reach
                // isValid.
                if (info.type != null && isValid(info.type, context)) {
                    topInfos.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        topInfoList.topInfos = topInfos;

        return topInfoList;
    }

    /**
     * Only Otameshi, Review and Survey depend on state; every other type, including Unknown, is
     * always shown. Otameshi needs trial ordering available and a count below 1, that is zero
     * trial orders. Review shows until the stored review-message version name equals the running
     * version name.
     */
    public static boolean isValid(TopInfoType type, Context context) {
        switch (type) {
            case Otameshi:
                return AppPrefs.isTryOrderAvailable(context) &&
                        AppPrefs.getCurrentTryOrderCount(context) < 1;
            case Review:
                String reviewMessageAppVersionName = AppPrefs.getReviewMessageAppVersionName(context);
                String versionName = PackageInfoUtil.getVersionName(context);
                return !versionName.equals(reviewMessageAppVersionName);
            case Survey:
                return !AppPrefs.isSurveyFinishedCurrent(context);
            case Category:
                return true;
            case OpenUrl:
                return true;
            case Browser:
                return true;
            case WebView:
                return true;
            case CountDownStart:
                return true;
            case CountDownOrder:
                return true;
            default:
                return true;
        }
    }
}
