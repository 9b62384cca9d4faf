package de.pelsavia.framework.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.web.NetworkHandler;

/**
 * Empfängt Änderungen der Netzwerkverbindung (CONNECTIVITY_CHANGE) und hält den
 * Verbindungsstatus und den Netzwerktyp im GlobalState aktuell.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.getLogger(ConnectionReceiver.class).debug("onReceive ( " + intent + " )");
        deliverNetworkInfo(NetworkHandler.isOnline(context), StringUtilities.convertAllLettersLower(NetworkHandler.getNetWorkType(context)));
    }

    /**
     * Setzt den Verbindungsstatus und den Netzwerktyp (z.B. "wifi", "mobile", "offline").
     */
    public static void deliverNetworkInfo(boolean online, String networkType) {
        Logger.getLogger(ConnectionReceiver.class).debug("deliverNetworkInfo ( " + online + ", " + networkType + " )");
        GlobalState.getInstance().setConnectionStatus(online);
        GlobalState.getInstance().setNetWorkType(networkType);
    }
}
