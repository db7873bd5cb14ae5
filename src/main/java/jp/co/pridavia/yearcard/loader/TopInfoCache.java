/*
 * Process-wide singleton holding the top-screen info list and its banner bitmaps. The first
 * getInstance or getInstanceWithReload call creates it and calls reload. reload loads the list
 * through ParameterLoader and filters its entries using order and coupon state from AppPrefs. When
 * the list version differs from the one saved in default shared preferences, reload saves the new
 * version and deletes cached image files. getBitmaps then fills an in-memory map per image name,
 * from the image file cache when present and otherwise by download, and getTopInfoList returns the
 * filtered list.
 */
package jp.co.pridavia.yearcard.loader;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.pridavia.yearcard.api.data.PromoCouponsResult;
import jp.co.pridavia.yearcard.api.data.UtilsTimeResult;
import jp.co.pridavia.yearcard.jsondata.bean.TopInfoList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.util.ImageCacheUtil;
import jp.co.pridavia.yearcard.util.TimeFormatter;

public class TopInfoCache {
    private Context context;
    /**
     * Keyed by imageName and filled by getBitmaps; nothing here clears it, so an image once held
     * is returned without being loaded again.
     */
    private Map<String, Bitmap> bitmapCache;
    private TopInfoList topInfoList;
    /**
     * Both timestamps start at -1 and nothing in this class changes them, so any other value comes
     * from callers.
     */
    public long lastUpdateTime;
    public long lastCheckTime;

    /**
     * Shared by all callers and created lazily in getInstanceWithReload.
     */
    private static TopInfoCache instance = null;

    private TopInfoCache() {
        bitmapCache = new HashMap<>();
        lastUpdateTime = -1;
        lastCheckTime = -1;
        List<String> baseImages = new ArrayList<>();
        List<String> layoutImages = new ArrayList<>();
    }

    private void removeAllImages() {
        if (topInfoList != null) {
            for (TopInfoList.TopInfo info : topInfoList.topInfos) {
                removeCachedImage(info.imageName);
            }
        }
    }

    private void removeCachedImage(String fileName) {
        ImageCacheUtil.deleteCachedImage(context, fileName);
    }

    private boolean hasCachedImage(String fileName) {
        return ImageCacheUtil.isCachedImageExists(context, fileName);
    }

    private Bitmap downloadImage(String url, String fileName) {
        return ImageCacheUtil.downloadImage(context, url, fileName);
    }

    private Bitmap loadCachedImage(String fileName) {
        return ImageCacheUtil.loadCachedImage(context, fileName);
    }

    public static TopInfoCache getInstance(Context context) {
        return getInstanceWithReload(context, false);
    }

    /**
     * On the first call the instance is built and reloaded whatever reload says; later calls only
     * swap in the given context and reload when asked. Because the context is replaced each time,
     * the image and preference helpers use whichever context was passed last.
     */
    public static TopInfoCache getInstanceWithReload(Context context, boolean reload) {
        if(instance == null) {
            instance = new TopInfoCache();
            instance.context = context;
            instance.reload();
        } else {
            instance.context = context;
            if (reload) {
                instance.reload();
            }
        }
        return instance;
    }

    /**
     * Version saved by the last reload that saw a change; 0 when nothing has been stored yet, so a
     * list whose version is 0 does not trigger image removal on first run.
     */
    private int getStoredVersion() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("PREF_KEY_TOP_INFO_LIST_VERSION", 0);
    }

    private void storeVersion(int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("PREF_KEY_TOP_INFO_LIST_VERSION", value)
                .apply();
    }

    public Map<String, Bitmap> getBitmaps() {
        // Requires reload to have run first, since topInfoList is dereferenced without a null
        // check.
        for (TopInfoList.TopInfo info : topInfoList.topInfos) {
            Bitmap bitmap = null;
            // Entries already in the map are skipped; bitmap stays null for them, so the put below
            // does not run and the held bitmap is kept.
            if (bitmapCache.get(info.imageName) == null) {
                if (hasCachedImage(info.imageName)) {
                    bitmap = loadCachedImage(info.imageName);
                } else {
                    // The download URL is the image base followed by the file name, e.g. base 'x/'
                    // and name 'a.png' give 'x/a.png'.
                    String urlString = info.imageUrl + info.imageName;
                    bitmap = downloadImage(urlString, info.imageName);
                }
            }
            // Null or zero-sized results are not stored, so a failed load is tried again on the
            // next call.
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                bitmapCache.put(info.imageName, bitmap);
            }
        }
        return bitmapCache;
    }

    public TopInfoList getTopInfoList() {
        return topInfoList;
    }

    public void reload() {
        // Read before the new list is loaded so that the comparison at the end uses the previously
        // saved version.
        int version = getStoredVersion();
         topInfoList = ParameterLoader.getTopInfoList(context);
        boolean tryOrdered = AppPrefs.isTryOrdered(context);

        int orderCount = AppPrefs.getCurrentOrderCount(context);

        UtilsTimeResult serverTimeResult = AppPrefs.getServerTimeResult(context);
        UtilsTimeResult firstServerTimeResult = AppPrefs.getFirstServerTimeResult(context);

        PromoCouponsResult couponsResult = AppPrefs.loadPromoCoupons(context);

        List<TopInfoList.TopInfo> topInfos = new ArrayList<>();

        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long countDown = 24 * 60 * 60 * 1000;

        // Entries whose transitionPage is countDownStart or countDownOrder fall into the first
        // branch, which adds nothing; every other entry is copied to topInfos in its original
        // order.
        for (TopInfoList.TopInfo info : topInfoList.topInfos) {
            if ("countDownStart".equals(info.transitionPage)
                    || "countDownOrder".equals(info.transitionPage)) {
            } else if ("countDownStart".equals(info.transitionPage)) {
                if (serverTimeResult.serverTime != null && firstServerTimeResult.serverTime != null) {
                    countDown = 24 * 60 * 60 * 1000 - (TimeFormatter.parseServerTime(serverTimeResult.serverTime, "yyyy-MM-dd HH:mm:ssZZZZZ")
                            - TimeFormatter.parseServerTime(firstServerTimeResult.serverTime, "yyyy-MM-dd HH:mm:ssZZZZZ"));
                }
                if ((countDown <= 0) || tryOrdered || (orderCount > 0)) {
                } else {
                    topInfos.add(info);
                }
            } else {
                topInfos.add(info);
            }
        }

        // -1 means that no entry is to be removed.
        int removeIndex = -1;
        boolean isFetched = AppPrefs.isCouponsDataFetched(context);
        // 最初の countDownOrder だけを判定する
        for (int i = 0; i < topInfos.size(); i++) {
            // Only the first countDownOrder entry is examined, and the loop stops after it. That
            // entry is removed when coupon data has not been fetched or countDown is zero or less.
            // It is also removed when the coupon expiry time minus the server time is zero or
            // less.
            if ("countDownOrder".equals(topInfos.get(i).transitionPage)) {
                if (!isFetched || countDown <= 0) {
                    removeIndex = i;
                    break;
                }
                if (serverTimeResult.serverTime != null && couponsResult.code != null
                        && couponsResult.expiredAt != null) {
                    // The expiry uses a slash-separated format without an offset, while the server
                    // time carries a zone offset; the difference is in milliseconds.
                    long endCount = TimeFormatter.parseServerTime(couponsResult.expiredAt, "yyyy/MM/dd HH:mm:ss")
                            - TimeFormatter.parseServerTime(serverTimeResult.serverTime, "yyyy-MM-dd HH:mm:ssZZZZZ");
                    if (endCount <= 0) {
                        removeIndex = i;
                    }
                }
                break;
            }
        }

        if (removeIndex != -1) {
            topInfos.remove(removeIndex);
        }

        // The original list object is emptied before topInfoList is pointed at the filtered copy.
        topInfoList.topInfos.clear();
        topInfoList.topInfos = topInfos;

        // On a version change, the new version is saved and the cached image files for the entries
        // now in the list are deleted, so later file lookups for those names find nothing.
        if (topInfoList.version != version) {
            storeVersion(topInfoList.version);
            removeAllImages();
        }
    }
}
