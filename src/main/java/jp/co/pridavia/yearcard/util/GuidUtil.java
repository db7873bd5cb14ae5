/*
 * Requests a GUID from the app's API and hands the outcome to a GuidCallback, and keeps a received
 * GUID in default shared preferences. The request sends the WebView cookies for the base URL, the
 * same cookie string isLoggedIn searches. Saving is left to the caller, presumably from
 * onGuidReceived through saveGuid.
 */
package jp.co.pridavia.yearcard.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.preference.PreferenceManager;

import jp.co.pridavia.yearcard.api.ApiService;
import jp.co.pridavia.yearcard.api.data.GetGuidResult;
import jp.co.pridavia.yearcard.config.BaseUrl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GuidUtil {

    /**
     * A new Retrofit instance is built on each call and the request is enqueued, so the method
     * returns at once and the callback runs later on Retrofit's callback thread, which on Android
     * is the main thread.
     */
    public static void requestGuid(GuidCallback callback) {
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BaseUrl.getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .build();
        final ApiService api = retrofit.create(ApiService.class);
        Call<GetGuidResult> call = api.getGuid(
            getCookieString()
        );
        call.enqueue(new Callback<GetGuidResult>() {
            @Override
            public void onFailure(Call<GetGuidResult> call, Throwable t) {
                // false tells the caller no HTTP response arrived at all, such as a network error.
                callback.onGuidFailed(false);
            }

            @Override
            public void onResponse(Call<GetGuidResult> call, Response<GetGuidResult> response) {
                int code = response.code();
                GetGuidResult result = response.body();
                // Success needs HTTP 200 and a result code of 0; any other answer calls
                // onGuidFailed(true), meaning the server was reached but refused.
                if (code == 200 && result.result.code == 0) {
                    callback.onGuidReceived(result.result.guid);
                } else {
                    callback.onGuidFailed(true);
                }
            }
        });
    }

    /**
     * A missing cookie becomes "", so callers such as isLoggedIn can search the string without a
     * null check.
     */
    public static String getCookieString() {
        String value = CookieManager.getInstance().getCookie(BaseUrl.getBaseUrl());
        if (value == null) {
            value = "";
        }
        return value;
    }

    public static String getSavedGuid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "" when no GUID has been saved.
        return prefs.getString("GUID_KEY", "");
    }

    /**
     * Login is judged only by whether the cookie string for the base URL contains the .ASPXAUTH
     * name.
     */
    public static boolean isLoggedIn() {
        return getCookieString().contains(".ASPXAUTH");
    }

    public static void saveGuid(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("GUID_KEY", value).apply();
    }

    public interface GuidCallback {
        void onGuidReceived(String guid);

        void onGuidFailed(boolean reachable);
    }
}
