package jp.co.pridavia.yearcard.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.activity.SplashActivity;

public class YearCardFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String id = message.getData().get("id");
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.fcm_channel_id));
        notification.setSmallIcon(R.mipmap.ic_launcher);
        notification.setContentTitle(getString(R.string.app_name));
        notification.setContentText(message.getNotification().getBody());
        // 7 turns on sound, vibration and lights together (NotificationCompat.DEFAULT_ALL).
        notification.setDefaults(7);
        notification.setAutoCancel(true);

        Intent launchIntent = new Intent(this, SplashActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from here share one
        // PendingIntent that opens SplashActivity.
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(pending);

        // Only messages carrying an "id" are shown, and it must parse as an int. It is the
        // notification id, so a repeated id replaces the earlier notification.
        if (id != null) {
            // The app's channel, created as LocalNotification.sendNotification does: from Android O
            // a notification on no existing channel is not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(getString(R.string.fcm_channel_id),
                        getString(R.string.fcm_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }
            NotificationManagerCompat.from(getApplicationContext()).notify(Integer.parseInt(id), notification.build());
        }
    }
}
