/*
 * Reads this app's own package info from PackageManager; both methods return null after printing
 * the stack trace when the lookup throws NameNotFoundException.
 */
package jp.co.pridavia.yearcard.loader.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Date;

public final class PackageInfoUtil {
    public static Date getInstallDate(Context context) {
        PackageManager pm = context.getPackageManager();
        Date date = null;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // firstInstallTime is in milliseconds since the epoch, which is what the Date
            // constructor expects.
            date = new Date(pi.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = null;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // The name comes straight from the package info; no fallback value is substituted.
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
