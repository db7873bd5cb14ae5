/*
 * Keeps the device subscribed to one messaging topic for the highest order status reached so far,
 * storing that status's ordinal in default shared preferences. setOrderStatus only moves forward:
 * it reads the stored status and, when the requested one ranks higher, leaves every lower non-None
 * topic, joins the new topic and saves its ordinal.
 */
package jp.co.pridavia.yearcard.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

public class OrderStatusTopics {
    static private Topic.OrderStatus getOrderStatus(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Topic.OrderStatus result = Topic.OrderStatus.None;
        int value = prefs.getInt("TOPIC_ORDER_STATUS_KEY2021", -1);
        // -1 means nothing stored and keeps None; a stored value indexes the enum's declaration
        // order, so reordering Topic.OrderStatus changes what saved values mean.
        if (value >= 0) {
            result = Topic.OrderStatus.values()[value];
        }
        return result;
    }
    static public void setOrderStatus(Context context, Topic.OrderStatus status) {
        Topic.OrderStatus current = getOrderStatus(context);
        // Example: with ordinal 2 stored, a request for ordinal 1 or 2 returns here with no topic
        // change, while ordinal 3 goes on.
        if (current.ordinal() >= status.ordinal()) {
            return;
        }
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        //カレントのステータス以前のトピックを消去
        for(int i=0; i<Topic.OrderStatus.values().length; i++) {
            Topic.OrderStatus previous = Topic.OrderStatus.values()[i];
            // Every lower status except None is left, including ones this device may never have
            // joined.
            if (previous != Topic.OrderStatus.None && previous.ordinal() < status.ordinal()) {
                messaging.unsubscribeFromTopic(previous.topic());
            }
        }
        //新しいトピックを登録
        messaging.subscribeToTopic(status.topic());

        //トピックを保存
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("TOPIC_ORDER_STATUS_KEY2021" , status.ordinal());
        // apply() writes in the background, so the saved value is visible to later reads in this
        // process at once.
        editor.apply();
    }
}
