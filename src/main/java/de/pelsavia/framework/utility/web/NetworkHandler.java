package de.pelsavia.framework.utility.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Fragt den aktuellen Netzwerkstatus des Geräts ab.
 */
public class NetworkHandler {

    private static final String OFFLINE = "offline";

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * true, wenn eine Verbindung besteht oder gerade aufgebaut wird.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * true nur bei einer vollständig aufgebauten Verbindung.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Typ der aktiven Verbindung, z.B. "WIFI" oder "MOBILE"; ohne Verbindung "offline".
     */
    public static String getNetWorkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting() ? info.getTypeName() : OFFLINE;
    }
}
