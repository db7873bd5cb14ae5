/*
 * Runs a callback after sharing, guarded by a default-preferences flag that reads as true until it
 * is set.
 */
package jp.co.pridavia.yearcard.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class SnsShareHelper {
    public interface SnsShareCallback {
        void onShared();
    }

    public static abstract class AbstractSnsShareCallback implements SnsShareCallback {
    }

    /**
     * Calls the callback at once, without checking the flag.
     */
    public static void proceed(AppCompatActivity activity, SnsShareCallback callback) {
        callback.onShared();
    }

    private static boolean isSnsShareNeeded(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_KEY_NEED_SNS_SHARE", true);
    }

    /**
     * Only request code 777 with the flag still set fires the callback. The flag is cleared first,
     * so later results do nothing until setSnsShareNeeded(true) is called. resultCode and data are
     * ignored.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data, SnsShareHelper.SnsShareCallback callback) {
        if (requestCode == 777 && isSnsShareNeeded(activity)) {
            SnsShareHelper.setSnsShareNeeded(activity, false);
            callback.onShared();
        }
    }

    public static void setSnsShareNeeded(Context context, boolean needed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("PREF_KEY_NEED_SNS_SHARE", needed)
                .apply();
    }
}
