/*
 * Classifies the active network as Wi-Fi, mobile, VPN or other, using NetworkCapabilities on API
 * 23 and later and NetworkInfo below that. A null type means there is no ConnectivityManager or no
 * active network, and the public checks both treat null as a negative answer.
 */
package jp.co.pridavia.yearcard.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public final class ConnectivityManagerUtil {

    private enum NetworkType {
        WIFI, MOBILE, VPN, OTHER
    }

    private static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getNetworkTypeModern(cm);
        } else {
            return getNetworkTypeLegacy(cm);
        }
    }

    /**
     * Transports are checked in the order Wi-Fi, cellular, VPN, so a network reporting both Wi-Fi
     * and VPN transports counts as WIFI; null capabilities, as with no active network, give null.
     */
    private static NetworkType getNetworkTypeModern(ConnectivityManager cm) {
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (capabilities == null) return null;

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkType.WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkType.MOBILE;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return NetworkType.VPN;
        }
        return NetworkType.OTHER;
    }

    /**
     * Only the type of the active NetworkInfo is used; its connection state is not checked.
     */
    private static NetworkType getNetworkTypeLegacy(ConnectivityManager cm) {
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) return null;

        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            case ConnectivityManager.TYPE_VPN:
                return NetworkType.VPN;
            default:
                return NetworkType.OTHER;
        }
    }

    public static boolean isWifi(Context context) {
        return getNetworkType(context) == NetworkType.WIFI;
    }

    /**
     * OTHER counts as disconnected, so a network reporting none of the three checked transports,
     * such as Ethernet, makes this return false.
     */
    public static boolean isConnected(Context context) {
        NetworkType networkType = getNetworkType(context);
        return networkType != null && networkType != NetworkType.OTHER;
    }
}
