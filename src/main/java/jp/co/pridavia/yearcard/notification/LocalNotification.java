/*
 * Holds the settings for one scheduled local notification and turns them into an Android alarm
 * and, later, a shown notification. setNotification puts the whole object into a broadcast
 * PendingIntent keyed by its id and registers it with AlarmManager for the stored date. When the
 * alarm fires, LocalNotificationReceiver reads the object back from the extra and calls
 * sendNotification, which builds the notification with createNotification, makes sure the channel
 * exists and posts it under the same id. clearNotification rebuilds a matching PendingIntent so
 * the alarm can be cancelled. The object travels as a Serializable extra and is also written to
 * NotificationStore's file, so its fields are its stored form.
 */
package jp.co.pridavia.yearcard.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import io.fogl.nenga.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Random;

import jp.co.pridavia.yearcard.activity.HomeActivity;

/**
 * ローカル通知のパラメータを保持する。
 */
public class LocalNotification implements Serializable {
    // The value Java computed before hashCode was added, so stored notifications still read back.
    private static final long serialVersionUID = -7381972336578227868L;
    /**
     * The moment the alarm should fire; setNotification reads it without a null check, so it must
     * be set before scheduling.
     */
    private Date    date;
    private int     smallIcon;
    /**
     * Drawable or mipmap resource id; createNotification treats 0 as no large icon and skips it.
     */
    private int     largeIcon;
    private String  contentTitle;
    private String  contentText;
    private String  subText;
    private String  contentInfo;
    private String  ticker;
    private boolean needClear;
    /**
     * Compared with equals by NotificationStore.findByTag, so it must stay non-null; the
     * constructor starts it as an empty string.
     */
    private String  tag;
    /**
     * Used as the PendingIntent request code, the NotificationManager id and the store's map key,
     * and it is the only field equals and hashCode compare, so two objects with the same id
     * replace each other in all three places.
     */
    private Integer id;

    /**
     Default constructor.
     */
    public LocalNotification() {
        super();
        // nextInt(Integer.MAX_VALUE) yields 0 up to MAX_VALUE - 1, so ids are never negative; they
        // are random, not sequential.
        setId(new Random().nextInt(Integer.MAX_VALUE));
        // Text fields start empty rather than null; createNotification treats empty like null and
        // leaves that part of the notification unset.
        setTicker("");
        setContentTitle("");
        setContentText("");
        setSubText("");
        setContentInfo("");
        setLargeIcon(R.mipmap.ic_launcher);
        setSmallIcon(R.drawable.icon_notification_small);
        setNeedClear(true);
        setTag("");
    }

    /**
     通知をキャンセルする。
     @param context
     */
    public void clearNotification(Context context) {
        // Cancelling works because createIntent produces a PendingIntent with the same request
        // code and target component as the scheduled one; AlarmManager matches on those, not on
        // the extras.
        PendingIntent pendingIntent = createIntent(context);
        AlarmManager alarmManager =
            (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     通知用のPendingIntentを生成する。
     @param context
     @return pendingIntent
     */
    public PendingIntent createIntent(Context context) {
        Intent alarmIntent;
        PendingIntent pendingIntent;
        alarmIntent = new Intent(context, LocalNotificationReceiver.class);
        // The whole object rides along as a Serializable extra under the class name, which is the
        // key the receiver reads it back with.
        alarmIntent.putExtra(LocalNotification.class.getName(), this);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same id,
        // so rescheduling carries the current field values.
        pendingIntent =
            PendingIntent.getBroadcast(context, getId(), alarmIntent,
                                       PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     通知を生成する。
     @param context
     @return notification
     */
    public Notification createNotification(Context context) {
        PendingIntent pendingIntent;
        // 宣言
        Notification notification;

        // Tapping the notification opens HomeActivity with an extra whose key and value come from
        // resources, marking the launch as coming from a local notification.
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(context.getString(R.string.notify_type),
                        context.getResources().getInteger(
                            R.integer.notify_type_local));

        // TaskStackBuilder puts HomeActivity's declared parent activities below it, so Back
        // behaves as if the user had navigated there.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(intent);
        pendingIntent = stackBuilder.getPendingIntent(0, 0);
        // Uses the same channel id that createChannel registers; sendNotification creates the
        // channel before posting.
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, context.getString(R.string.fcm_channel_id));
        builder.setSmallIcon(getSmallIcon());
        // Waits 0 ms, then vibrates three times for 200 ms each, with 100 ms pauses between them.
        builder.setVibrate(new long[] { 0, 200, 100, 200, 100, 200 });
        builder.setAutoCancel(true);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setContentIntent(pendingIntent);
        // A null or empty title falls back to the app name, so the notification never appears
        // without a title.
        if (getContentTitle() != null && !getContentTitle().isEmpty()) {
            builder.setContentTitle(getContentTitle());
        }
        else {
            builder.setContentTitle(context.getString(R.string.app_name));
        }
        if (getTicker() != null && !getTicker().isEmpty()) {
            builder.setTicker(getTicker());
        }
        if (getContentText() != null && !getContentText().isEmpty()) {
            builder.setContentText(getContentText());
        }
        if (getContentInfo() != null && !getContentInfo().isEmpty()) {
            builder.setContentInfo(getContentInfo());
        }
        if (getSubText() != null && !getSubText().isEmpty()) {
            builder.setSubText(getSubText());
        }
        // Only 0 means no icon; any other id is decoded from resources into a bitmap.
        if (getLargeIcon() != 0) {
            builder.setLargeIcon(BitmapFactory
                          .decodeResource(context.getResources(), getLargeIcon()));
        }
        notification = builder.build();
        return notification;
    }

    @Override
    public boolean equals(Object object) {
        // Equality rests on the id alone, matching hashCode, so a copy read back from an Intent
        // equals the stored original.
        if (!(object instanceof LocalNotification)) {
            return false;
        }
        return Objects.equals(getId(), ((LocalNotification)object).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    /**
     @return contentInfo
     */
    public String getContentInfo() {
        return contentInfo;
    }

    /**
     @return contentText
     */
    public String getContentText() {
        return contentText;
    }

    /**
     @return contentTitle
     */
    public String getContentTitle() {
        return contentTitle;
    }

    /**
     @return date
     */
    public Date getDate() {
        return date;
    }

    /**
     @return id
     */
    public Integer getId() {
        return id;
    }

    /**
     @return largeIcon
     */
    public int getLargeIcon() {
        return largeIcon;
    }

    /**
     @return smallIcon
     */
    public int getSmallIcon() {
        return smallIcon;
    }

    /**
     @return subText
     */
    public String getSubText() {
        return subText;
    }

    /**
     @return tag
     */
    public String getTag() {
        return tag;
    }

    /**
     @return ticker
     */
    public String getTicker() {
        return ticker;
    }

    /**
     @return needClear
     */
    public boolean isNeedClear() {
        return needClear;
    }

    /**
     アプリの通知チャンネルを作る (プッシュ通知もこのチャンネルに出す)
     @param context
     @return NotificationManager
     */
    public static NotificationManager createChannel(Context context) {
        NotificationManager notificationManager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; older devices get the manager without one. Creating a
        // channel whose id already exists keeps the importance the user has set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel(
                    context.getString(R.string.fcm_channel_id),
                    context.getString(R.string.fcm_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                );
            notificationManager.createNotificationChannel(channel);
        }
        return notificationManager;
    }

    /**
     Notification を送る
     @param context
     */
    public void sendNotification(Context context) {
        Notification notification = createNotification(context);
        NotificationManager notificationManager = createChannel(context);
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        notificationManager.notify(getId(), notification);
    }

    /**
     @param contentInfo
     */
    public void setContentInfo(String contentInfo) {
        this.contentInfo = contentInfo;
    }

    /**
     @param contentText
     */
    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    /**
     @param contentTitle
     */
    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    /**
     @param date
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     @param id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     @param largeIcon
     */
    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    /**
     @param needClear
     */
    public void setNeedClear(boolean needClear) {
        this.needClear = needClear;
    }

    /**
     通知をアラームにセットする。
     @param context
     @return true:成功 false:既に過ぎた時間だったため失敗した。
     */
    public boolean setNotification(Context context) {
        // The PendingIntent is built before the date check; for a past date, such as one minute
        // ago, nothing is registered and false is returned, which callers use to drop the
        // notification.
        PendingIntent pendingIntent = createIntent(context);
        if (getDate().before(new Date())) {
            return false;
        }
        AlarmManager alarmManager =
            (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; set is not an exact alarm
        // on newer Android versions, so delivery can come late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, getDate().getTime(), pendingIntent);
        return true;
    }

    /**
     @param smallIcon
     */
    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    /**
     @param subText
     */
    public void setSubText(String subText) {
        this.subText = subText;
    }

    /**
     @param tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     @param ticker
     */
    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    @Override
    public String toString() {
        return "{" + "id:" + id + "," + "date:" + date + "," + "ticker:"
                   + ticker + "," + "contentTitle:" + contentTitle + ","
                   + "contentText:" + contentText + "," + "subText:" + subText
                   + "," + "contentInfo:" + contentInfo + "," + "smallIcon:"
                   + smallIcon + "," + "largeIcon:" + largeIcon + ","
                   + "needClear:" + needClear + "," + "tag:" + tag + "}";
    }

    /**
     通知日時をセットする。
     @param date
     @param hour
     @param minute
     */
    public void setDate(int date, int hour, int minute) {
        // Moves date days ahead of now, then to hour:minute with seconds zeroed, by adding
        // differences rather than setting fields. At 15:47 with (2, 10, 0): two days later at
        // 15:47, minus 5 hours to 10:47, minus 47 minutes to 10:00. Milliseconds keep their
        // current value. NotificationStore.computeDate does the same arithmetic.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        cal.add(Calendar.DATE, date);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        cal.add(Calendar.HOUR_OF_DAY, hour - h);
        int m = cal.get(Calendar.MINUTE);
        cal.add(Calendar.MINUTE, minute - m);
        cal.set(Calendar.SECOND, 0);
        setDate(cal.getTime());

        cal.setTime(new Date()); // reset
    }
}
