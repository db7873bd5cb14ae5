/*
 * Stores and reads a coupon code in default shared preferences; the read gives "" when nothing has
 * been saved, and apply writes in the background.
 */
package jp.co.pridavia.yearcard.util;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class CouponPrefs {
    public static String getCouponCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_KEY_COUPON_CODE", "");
    }

    public static void setCouponCode(Context context, String couponCode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_KEY_COUPON_CODE", couponCode).apply();
    }
}
