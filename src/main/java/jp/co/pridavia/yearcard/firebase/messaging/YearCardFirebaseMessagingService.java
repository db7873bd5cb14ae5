/*
 * Turns each incoming push message into a local notification that opens SplashActivity when
 * tapped. The notification id comes from the message's data field "id"; a message without it
 * builds a notification but never posts it.
 */
package jp.co.pridavia.yearcard.firebase.messaging;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.SplashActivity;
import jp.co.pridavia.yearcard.notification.LocalNotification;

public class YearCardFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String id = message.getData().get("id");
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.fcm_channel_id));
        notification.setSmallIcon(R.mipmap.ic_launcher);
        notification.setContentTitle(getString(R.string.app_name));
        if (message.getNotification() != null) {
            // Without a notification payload the text stays unset and only the app name is shown
            // as title.
            notification.setContentText(message.getNotification().getBody());
        }
        // 7 is the sum of the sound (1), vibrate (2) and lights (4) default flags.
        notification.setDefaults(7);
        notification.setAutoCancel(true);

        Intent launchIntent = new Intent(this, SplashActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place.
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(pending);

        if (id != null) {
            // From Android O a notification on no existing channel is not shown.
            LocalNotification.createChannel(getApplicationContext());
            // Integer.parseInt throws NumberFormatException when the id is not a decimal integer;
            // a repeated id replaces the earlier notification with that id.
            NotificationManagerCompat.from(getApplicationContext()).notify(Integer.parseInt(id), notification.build());
        }
    }
}
