/*
 * Receives the alarm broadcasts built by LocalNotification.createIntent and posts the notification
 * each one carries; a broadcast that has an action instead makes NotificationStore re-register
 * every stored alarm.
 */
package jp.co.pridavia.yearcard.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 AlermManagerでセットした通知を受け取る。
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    /**
     すべての通知を再設定する。
     @param context
     */
    private void rescheduleAll(Context context) {
        NotificationStore.getInstance(context)
            .rescheduleAll();
    }

    /**
     ブロードキャストを受信した時の処理
     @param context
     @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Alarm intents from createIntent name only the receiver class and carry no action, so a
        // broadcast with any action is taken as a request to re-register all stored alarms.
        if (intent.getAction() != null) {
            // すべての通知を再登録する。
            rescheduleAll(context);
            return;
        }

        // 通知を取得
        LocalNotification notification = null;
        // Read back with the same key createIntent used; a missing extra gives null and the
        // broadcast is ignored.
        notification = (LocalNotification)intent
                           .getSerializableExtra(LocalNotification.class.getName());
        if (notification == null) {
            return;
        }

        // 通知を送信し、登録から削除
        NotificationStore store = NotificationStore.getInstance(context);
        // After posting, the entry is removed from the store and its file, which keep only
        // notifications still waiting to fire.
        notification.sendNotification(context);
        store.removeNotification(notification);

    }

}
