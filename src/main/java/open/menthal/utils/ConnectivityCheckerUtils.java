/*
 * Answers two questions from ConnectivityManager: whether the active network is available and
 * connected, and whether Wi-Fi is connected. Neither check throws when a network is missing.
 */
package open.menthal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class ConnectivityCheckerUtils {

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and is both available and connected; no active
        // network gives false.
        return !(conMgr.getActiveNetworkInfo() == null
                || !conMgr.getActiveNetworkInfo().isAvailable()
                || !conMgr.getActiveNetworkInfo().isConnected());
    }

    public static boolean checkWifiConnection(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi == null) return false;
            if (wifi.isConnected() && wifi.getState() == NetworkInfo.State.CONNECTED)
                return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

}
