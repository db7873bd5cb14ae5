/*
 * Keeps the pending local notifications in a map from id to notification, saves it to an
 * app-private file and restores it when the singleton is first created. Changes go through
 * addNotification, cancelNotification, removeNotification and rescheduleAll, which all update the
 * map and then call save; add, cancel and rescheduleAll also set or clear the alarm through
 * LocalNotification. save and restoreFields use reflection over the non-static fields, storing
 * each Serializable value in a file named after the class and the lower-cased field name. Tag
 * lookups drive the coupon and order helpers, and scheduleOrder adds a notification only when none
 * with that tag exists.
 */
package jp.co.pridavia.yearcard.notification;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.jsondata.bean.OrderFinishParam;

/**
 ローカル通知対象を保持する。
 */
public class NotificationStore {
    /**
     * Created once and reused for the process; the Context passed on the first getInstance call is
     * kept for all later file and alarm work.
     */
    private static NotificationStore instance;
    private Context                  context;
    private HashMap<Integer, LocalNotification> notifications; // 有効な通知のリスト

    /**
     新しく NotificationStore を生成し、保存済みのフィールドを復元する。
     @param context
     */
    private NotificationStore(Context context) {
        // context must be set before restoreFields, which opens files through it.
        this.context = context;
        restoreFields();
        // Covers the case where restoring left the map null, so later map calls do not fail.
        if (notifications == null) {
            notifications = new HashMap<Integer, LocalNotification>();
        }
    }

    /**
     * Same arithmetic as LocalNotification.setDate(int, int, int): at 08:20 with (3, 10, 0) it
     * returns three days later at 10:00:00, keeping the current milliseconds. An hour or minute
     * outside the normal range rolls over, because the differences are added leniently.
     */
    public static Date computeDate(int date, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        cal.add(Calendar.DATE, date);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        cal.add(Calendar.HOUR_OF_DAY, hour - h);
        int m = cal.get(Calendar.MINUTE);
        cal.add(Calendar.MINUTE, minute - m);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    /**
     @return context
     */
    private Context getContext() {
        return context;
    }

    /**
     NotificationStoreのインスタンスを取得する。
     @param context
     @return instance
     */
    public static synchronized NotificationStore getInstance(Context context) {
        // synchronized so that two threads cannot both build and restore a store.
        if (instance == null) {
            instance = new NotificationStore(context);
        }
        return instance;
    }

    /**
     ファイルから読み込む。
     @param context
     @param fileName
     @return serializable
     */
    private synchronized Serializable readFile(Context context, String fileName) {
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        Serializable serializable = null;

        FileNotFoundException fileException = null;
        Exception exception = null;
        try {
            // Returns null both for a missing file, which is the normal first-run case and is
            // silent, and for any other read or deserialize failure, which prints a trace; callers
            // treat null as nothing saved.
            fileInputStream = context.openFileInput(fileName);
            objectInputStream = new ObjectInputStream(fileInputStream);
            serializable = (Serializable)objectInputStream.readObject();
        }
        catch (FileNotFoundException e) {
            fileException = e;
        }
        catch (Exception e) {
            exception = e;
        }
        finally {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
            }
            finally {
                // The caught exception is rethrown only after the streams are closed, so the
                // silent and logged cases can be told apart here.
                try {
                    if (fileException != null) {
                        throw fileException;
                    }
                    if (exception != null) {
                        throw exception;
                    }
                }
                catch (FileNotFoundException e) {
                    // ファイルなし（正常）
                }
                catch (Exception e) {
                    // その他例外
                    e.printStackTrace();
                }
            }
        }
        return serializable;
    }

    /**
     ファイルに書き込む。
     @param context
     @param fileName
     @param ser
     @return true:ファイルにデータが書き込めた false:ファイルにデータが書き込めなかった。
     */
    private synchronized boolean writeFile(Context context,
                                           String fileName,
                                           Serializable ser) {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        boolean result = false;
        Exception exception = null;

        try {
            // MODE_PRIVATE replaces any earlier contents of the file instead of appending to them.
            fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(ser);
            result = true;
        }
        catch (Exception e) {
            exception = e;
        }
        finally {
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                // A failed close also counts as failure, because buffered data may not have
                // reached the file.
                result = false;
            }
            finally {
                try {
                    if (exception != null) {
                        throw exception;
                    }
                }
                catch (Exception e) {
                    // その他例外
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     通知をキャンセルする。
     @param alternateNotification
     */
    public void cancelNotification(LocalNotification alternateNotification) {
        // Clears the alarm first, then drops the entry and saves; a notification that is not in
        // the map still has its alarm cancelled.
        alternateNotification.clearNotification(getContext());
        notifications.remove(alternateNotification.getId());
        save();
    }

    /**
     クーポンの利用期限の通知をキャンセルする。
     */
    public void cancelCouponWarnings() {
        LocalNotification notification;
        // Each tag is looked up once, so only the first match for each tag is cancelled.
        notification = findByTag("クーポンの利用期限について_3日前以内");
        if (notification != null) {
            cancelNotification(notification);
        }
        notification = findByTag("クーポンの利用期限について_1日前以内");
        if (notification != null) {
            cancelNotification(notification);
        }
        notification = findByTag("クーポンの利用期限について_1時間前以内");
        if (notification != null) {
            cancelNotification(notification);
        }
    }

    /**
     クーポン取得の通知をキャンセルする。
     */
    public void cancelCouponAcquired() {
        LocalNotification notification;
        notification = findByTag("クーポンの取得");
        if (notification != null) {
            cancelNotification(notification);
        }
    }

    /**
     無効になった通知をキャンセルする。
     */
    public void cancelDisabledNotifications() {
        // Only parameter blocks whose enabled flag is false are acted on, and a null block is
        // skipped; orderFinishParam itself is used without a null check.
        OrderFinishParam orderFinishParam =
            ParameterLoader.getOrderFinishParam(context);

        OrderFinishParam.Data param;
        LocalNotification notification;
        // おためし
        param = orderFinishParam.otameshiParam;
        if (param != null && param.enabled == false) {
            // 無効
            notification = findByTag(param.title);
            if (notification != null) {
                cancelNotification(notification);
            }
        }
        // 注文
        param = orderFinishParam.orderParam;
        if (param != null && param.enabled == false) {
            // 無効
            notification = findByTag(param.title);
            if (notification != null) {
                cancelNotification(notification);
            }
        }
    }

    /**
     タグが等しい通知を探す。
     @param tag
     @return 見つかった通知、なければnull
     */
    public LocalNotification findByTag(String tag) {
        if (notifications == null || notifications.isEmpty()) {
            return null;
        }
        // HashMap iteration order is unspecified, so with duplicate tags the one returned is not
        // fixed. Each stored tag must be non-null for equals to be called on it.
        for (LocalNotification notification : notifications.values()) {
            if (notification.getTag().equals(tag)) {
                return notification;
            }
        }
        return null;
    }

    /**
     すべて（ static以外）の内部情報をファイルから復元する
     */
    protected void restoreFields() {
        // ファイル名の接頭辞にクラス名を使用する
        String thisClassName = NotificationStore.class.getSimpleName();

        // 復元対象の選定
        for (Field field: NotificationStore.class.getDeclaredFields()) {
            // static modifier の場合は復元しない。
            if (Modifier.isStatic(field.getModifiers())) {
                // 除外
                continue;
            }
            try {
                // 復元処理
                String fileName;
                Object value;
                // File names match the ones save writes; for example, the field notifications is
                // read from NotificationStore.notifications.
                fileName = thisClassName + "." + field.getName().toLowerCase();
                value = readFile(getContext(), fileName);
                if (value == null) {
                    // With no saved value, a fresh instance of the field type is made, such as an
                    // empty HashMap; a type that cannot be instantiated throws, and the catch
                    // leaves that field unchanged.
                    value = field.getType().newInstance();
                }
                // Access must be granted because the fields are private.
                field.setAccessible(true);
                field.set(this, value);
                field.setAccessible(false);
            }
            catch (Exception e) {
                // 復元しない
            }
        }
    }

    /**
     通知を削除する。
     @param notification
     */
    public void removeNotification(LocalNotification notification) {
        notifications.remove(notification.getId());
        save();
    }

    /**
     すべて通知を再設定する。
     */
    public void rescheduleAll() {
        ArrayList<LocalNotification> deletes = new ArrayList<LocalNotification>();
        // Each alarm is cleared and set again from its stored date; notifications whose date has
        // passed cannot be set and are collected for removal.
        for (LocalNotification notification : notifications.values()) {
            notification.clearNotification(getContext());
            if (!notification.setNotification(getContext())) {
                deletes.add(notification);
            }
        }
        // 再設定できなかった通知のみを削除する。
        for (LocalNotification notification : deletes) {
            notifications.remove(notification.getId());
        }
        save();
    }

    /**
     フィールドデータの保存
     <br>
     return is false when The program it ends abnormally.
     @return bool
     */
    public boolean save() {

        // ファイル名の接頭辞にクラス名を使用する
        String thisClassName = NotificationStore.class.getSimpleName();
        // bool holds the result of the most recent write; if no field is Serializable it stays
        // true.
        boolean bool = true;

        // 保存対象の選定
        for (Field field: NotificationStore.class.getDeclaredFields()) {
            // static modifier の場合は保存しない。
            if (Modifier.isStatic(field.getModifiers())) {
                // 除外
                continue;
            }
            field.setAccessible(true);
            try {
                // serialize 可能なフィールドのみの保存
                if (field.get(this) instanceof Serializable) {
                    // 保存処理
                    String fileName =
                        thisClassName + "." + field.getName().toLowerCase();
                    Serializable serializable = (Serializable)field.get(this);
                    bool = writeFile(getContext(), fileName, serializable);
                }
            }
            catch (IllegalAccessException e) {
                // 対象外
            }
            field.setAccessible(false);
            // Stops at the first failed write and reports false, so later fields are not written.
            if (bool == false) {
                break;
            }
        }
        return bool;
    }

    /**
     通知を追加する。
     @param alternateNotification
     @return true:通知を登録した false:既に過ぎた時間だったため登録しなかった。
     */
    public boolean addNotification(LocalNotification alternateNotification) {
        boolean update = false;
        // The notification is stored only when its alarm was registered, so nothing with a date
        // already past at add time enters the map.
        if (alternateNotification.setNotification(getContext())) {
            notifications.put(alternateNotification.getId(), alternateNotification);
            save();
            update = true;
        }
        return update;
    }

    /**
     * Schedules or cancels the order-finish notification; isOtameshi chooses between the trial
     * parameter block and the order parameter block.
     */
    public void scheduleOrder(boolean isOtameshi) {
        OrderFinishParam orderFinishParam =
            ParameterLoader.getOrderFinishParam(context);

        OrderFinishParam.Data param;
        if (isOtameshi == false) {
            param = orderFinishParam.orderParam;
        }
        else {
            param = orderFinishParam.otameshiParam;
        }

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        Date now = cal.getTime();
        // Acts only while the chosen block is enabled and its fixedDate is still ahead; fixedDate
        // must be non-null here.
        if (param != null && param.enabled && now.before(param.fixedDate)) {

            // 重複不許可なので登録する前にチェックする。
            LocalNotification notification = findByTag(param.title);

            // In this one year the branch only cancels an existing order notification and never
            // adds one; for the trial case it does nothing.
            if (year == 2021) {
                // 2021年は、注文時は取り消す。
                if (isOtameshi == false && notification != null) {
                    // 既に登録済みなので取り消す。
                    cancelNotification(notification);
                }
            }
            else {
                // Checking the tag first keeps at most one notification per title.
                if (notification == null) {
                    // 2021年以外は、未登録なら登録する。
                    notification = new LocalNotification();
                    notification.setContentText(param.message);
                    // A positive day means that many days from now at 10:00, so day 7 gives a week
                    // ahead at 10:00:00; otherwise fixedDate is used as it is. If that time has
                    // already passed, addNotification returns false and nothing is stored.
                    if (param.day > 0) {
                        notification.setDate(computeDate(param.day, 10, 0));
                    }
                    else {
                        notification.setDate(param.fixedDate);
                    }
                    notification.setTag(param.title);
                    this.addNotification(notification);
                }
            }
        }

        // 注文時は、おためし通知を取り消す。
        if (isOtameshi == false) {
            // This runs whether or not the steps above did anything, so placing an order always
            // removes a pending trial notification.
            param = orderFinishParam.otameshiParam;
            if (param != null) {
                LocalNotification notification = findByTag(param.title);
                if (notification != null) {
                    cancelNotification(notification);
                }
            }
        }
    }
}
