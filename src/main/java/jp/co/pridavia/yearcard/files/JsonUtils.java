/*
 * Shared helpers for reading JSON from app assets, input streams and files, and for pulling
 * colors, dates, points and lists out of parsed objects. File loads go through loadJsonFileCached,
 * which can keep parsed objects in a process-wide LRU cache keyed by path until clearJsonCache
 * empties it. In the readers, JSON errors are printed and give a null result instead of being
 * thrown. The app version name is looked up once and then kept in a static field.
 */
package jp.co.pridavia.yearcard.files;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Point;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    /**
     * Minute precision on a 24-hour clock; one instance is shared by every getDate call.
     */
    static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy/MM/dd HH:mm");
    private static String appVersionName;
    /**
     * Because sizeOf returns 1, the limit of 1000 counts entries rather than bytes, and adding one
     * more entry beyond it drops the least recently used.
     */
    private static final LruCache<String, JSONObject> jsonCache =
            new LruCache<String, JSONObject>(1000) {
                @Override
                protected int sizeOf(String key, JSONObject value) {
                    return 1;
                }
            };

    /**
     * Call this after files on disk change so that later cached loads read them again.
     */
    public static void clearJsonCache() {
        jsonCache.evictAll();
    }

    /**
     * Reads r, g and b from indexes 0 to 2, using 0 for any missing or non-numeric entry, so
     * [255,128] gives rgb(255,128,0); entries past index 2 are ignored.
     */
    public static int parseColor(JSONArray source) {
        return Color.rgb(source.optInt(0, 0),
                source.optInt(1, 0),
                source.optInt(2, 0));
    }

    public static Date getDate(JSONObject jsonObject, String key) throws JSONException {
        return getDateWithFormat(jsonObject, key, dateFormat);
    }

    /**
     * Returns null both when the key is absent and when its text does not match the format; the
     * parse error is only printed.
     */
    public static Date getDateWithFormat(JSONObject jsonObject, String key, DateFormat format)
            throws JSONException
    {
        if (jsonObject.has(key)) {
            try {
                return format.parse(jsonObject.getString(key));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Each element must convert to an int; the first that does not makes getInt throw, and no
     * partial list is returned.
     */
    public static List<Integer> getIntList(JSONArray array) throws JSONException {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getInt(i));
        }
        return result;
    }

    /**
     * Returns null if the asset cannot be opened or is not a JSON object; the stream is closed in
     * every case.
     */
    public static JSONObject readAssetJson(Context context, String fileName) {
        JSONObject result = null;
        InputStream inputStream = null;
        AssetManager as = context.getResources().getAssets();
        try {
            inputStream = as.open(fileName);
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            String jsonText = new Scanner(inputStream).useDelimiter("\\A").next();
            result = new JSONObject(jsonText);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    /**
     * The caller keeps ownership of the stream: it is read to the end but not closed here.
     */
    public static JSONObject readJsonStream(InputStream inputStream) {
        JSONObject resultJsonObject = null;
        try {
            String jsonText = new Scanner(inputStream).useDelimiter("\\A").next();
            resultJsonObject = new JSONObject(jsonText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJsonObject;
    }

    public static JSONObject loadJsonFile(String path) {
        return loadJsonFileCached(path, false);
    }

    /**
     * Cached with a hit returns the stored object without touching disk. Cached with a miss reads
     * the file and stores the result. Uncached rereads the file whenever it exists and never
     * stores. A stored object is shared, so changes a caller makes to it show up in later cached
     * loads.
     */
    public static JSONObject loadJsonFileCached(String path, boolean cached) {
        JSONObject resultJsonObject = jsonCache.get(path);
        if (!cached || resultJsonObject == null) {
            File jsonFile = new File(path);
            if (jsonFile.exists()) {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(jsonFile);
                    String jsonText = new Scanner(inputStream).useDelimiter("\\A").next();
                    resultJsonObject = new JSONObject(jsonText);
                    if (cached) {
                        jsonCache.put(path, resultJsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return resultJsonObject;
    }

    /**
     * If the package is not found, the field stays null and the next call tries the lookup again.
     */
    public static String getAppVersion(Context context) {
        if (appVersionName == null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                appVersionName = packageManager
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES)
                        .versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // ignored
            }
        }
        return appVersionName;
    }

    /**
     * Expects source to hold a pair such as "{10,20}", which gives Point(10,20); only the first
     * pair in the string is read.
     */
    public static Point parsePoint(String source) {
        IntPairParser parser = new IntPairParser(source, 0);
        parser.parse();
        int[] parsed = parser.getValues();
        return new Point(parsed[0], parsed[1]);
    }

    public static List<String> getStringList(JSONArray array) throws JSONException {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }
}
