/*
 * Covers two notification paths. The first is a push message handed straight to the Firebase
 * messaging service. The second is notifications stored in NotificationStore, whose alarms are
 * fired through Robolectric's AlarmManager shadow. The first test checks the notification's text,
 * its channel and where a tap leads. The second fires the earliest alarm, checks what it shows and
 * that its store entry is gone. It then cancels the remaining alarm and sends BOOT_COMPLETED to
 * see the stored notification scheduled again.
 */
package jp.co.pridavia.yearcard.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.SplashActivity;
import jp.co.pridavia.yearcard.firebase.messaging.YearCardFirebaseMessagingService;
import jp.co.pridavia.yearcard.notification.LocalNotification;
import jp.co.pridavia.yearcard.notification.NotificationStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Push messages and the app's own alarm notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void pushMessageWithIdGivesANotificationWhoseTapOpensSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        // The id becomes the notification's id, which is why notification 7 is looked up below.
        data.putString("id", "7");
        data.putString("gcm.n.e", "1");
        // A RemoteMessage built from a bundle reads its notification title and body from these
        // gcm.n. keys.
        data.putString("gcm.n.title", "お知らせ");
        data.putString("gcm.n.body", "年賀状の受付を開始しました");
        // create runs the service's onCreate; the message is then handed to it directly rather
        // than through Firebase delivery.
        YearCardFirebaseMessagingService service = Robolectric.buildService(YearCardFirebaseMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by 7, the value of the message's "id" entry.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("年賀状の受付を開始しました", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // From Android 8 a notification with no existing channel is dropped.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // a push that carries only data is shown too, under the app's name
        Bundle dataOnly = new Bundle();
        dataOnly.putString("id", "8");
        // A second message with only an id and no notification keys must still produce
        // notification 8.
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertNotNull(shadowOf(manager).getNotification(8));
        // Sending the PendingIntent makes Robolectric record the activity start on the
        // application, so the Intent is read from the application's shadow.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        // Building Splash from that Intent checks that it starts with whatever the notification
        // put on it.
        Robolectric.buildActivity(SplashActivity.class, opened).setup();
    }

    @Test
    public void storedAlarmFiresItsNotificationAndABootReschedulesThePendingOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationStore store = NotificationStore.getInstance(app);
        LocalNotification shipped = new LocalNotification();
        shipped.setTag("shipped");
        shipped.setContentText("はがきはまもなく発送されます。");
        // One hour ahead (3600000 ms), while later is two hours ahead (7200000 ms), so shipped's
        // alarm is the earliest one scheduled.
        shipped.setDate(new Date(System.currentTimeMillis() + 3600000L));
        LocalNotification later = new LocalNotification();
        later.setTag("later");
        later.setDate(new Date(System.currentTimeMillis() + 7200000L));
        // Nothing else in this test sets an alarm, so adding to the store is what schedules both
        // alarms.
        store.addNotification(shipped);
        store.addNotification(later);

        // The shadow returns the earliest alarm, shipped's one-hour alarm.
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(first);
        // Firing sends the alarm's PendingIntent, and idling lets the receiver run and post the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(shipped.getId());
        assertEquals("はがきはまもなく発送されます。", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(HomeActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Firing removes the entry from the store, so a later boot does not schedule it again.
        assertNull(store.findByTag("shipped"));

        // A restart loses the alarms; BOOT_COMPLETED sets the stored ones again.
        later.clearNotification(app);
        // With shipped fired and later's alarm cancelled, no alarm is left, as after a device
        // restart.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one alarm: clearNotification cancelled later's alarm but the store still holds
        // later, while shipped is no longer stored.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
