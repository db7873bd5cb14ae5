/*
 * Runs a one-time Firebase setup guarded by a boolean in default shared preferences, and
 * separately logs analytics events that describe the user's order state. migrateFirebase
 * subscribes to a messaging topic and logs events for earlier order flags read through AppPrefs,
 * then sets the flag so later calls do nothing. logOrderStatusEvents has no such guard and logs on
 * every call.
 */
package jp.co.pridavia.yearcard.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.co.pridavia.yearcard.prefs.AppPrefs;

public final class FirebaseMigration {
    public static void migrateFirebase(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false, so a fresh install runs the block below.
        boolean isMigrated = prefs.getBoolean("FirebaseMigrationKey", false);

        if (isMigrated == false) {
            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
            FirebaseAnalytics firbaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseMessaging.subscribeToTopic("oshare_Android");
            Bundle bundle = new Bundle();
            if(prefs.getBoolean("tryOrderSample2016", false)) {
                if(!prefs.getBoolean("tryOrderSample2016", false)) {
                    firbaseAnalytics.logEvent("otameshi_make_android_2016", bundle);
                }
            }
            if(AppPrefs.isTryOrder2017(context)) {
                firbaseAnalytics.logEvent("otameshi_make_android_2017", bundle);
            }
            if(AppPrefs.isOnceOrdered(context)) {
                firbaseAnalytics.logEvent("order_complete_2017", bundle);
            }
            // The flag is written last and with commit(), which writes synchronously, so the
            // subscription and events are redone on a later call if the process ends before this
            // point.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("FirebaseMigrationKey", true);
            editor.commit();
        }
    }

    public static void logOrderStatusEvents(Context context) {
        FirebaseMessaging.getInstance();
        FirebaseAnalytics firbaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // At most one trial event is logged: the sample event when the current sample was
        // trial-ordered, otherwise the make event.
        if (AppPrefs.isTryOrdered(context)) {
            if (AppPrefs.isCurrentSampleTryOrdered(context)) {
                firbaseAnalytics.logEvent("otameshi_sample_android_2021", bundle);
            } else {
                firbaseAnalytics.logEvent("otameshi_make_android_2021", bundle);
            }
        }
        // Exactly one of these two user events is logged on every call.
        if (AppPrefs.isOnceOrderedCurrent(context)) {
            firbaseAnalytics.logEvent("ordered_user", bundle);
        } else {
            firbaseAnalytics.logEvent("no_order_user", bundle);
        }
    }

}
