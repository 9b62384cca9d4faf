/*
 * Process-wide singleton for app state. The last pause time is kept in shared preferences, and the
 * login state is worked out from cookies on each call. Connection status and network type live
 * only in memory and start as false and "offline" until they are set.
 */
package de.pelsavia.framework.core;

import android.webkit.CookieManager;

import de.pelsavia.framework.module.session.CookieStateInspector;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.util.Date;

public class GlobalState extends BasicClass implements GlobalStateRepo {

    private static GlobalState instance = null;
    private boolean isOnline = false;
    private String netWorkType = "offline";

    public static GlobalState getInstance() {
        if (instance == null) {
            instance = new GlobalState();
        }
        return instance;
    }

    @Override
    public long getLastOnPauseTime() {
        String time = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.TIME_ONPAUSE);
        // A missing preference reads as 0; a stored value that is not a number throws
        // NumberFormatException.
        return time == null ? 0L : Long.parseLong(time);
    }

    @Override
    public void updateLastOnPauseTime() {
        // Stored as epoch milliseconds in string form, matching the parse in getLastOnPauseTime.
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.TIME_ONPAUSE, String.valueOf(new Date().getTime()));
    }

    @Override
    public boolean isLogged() {
        String url = BaseClass.getInstance().getBaseDomainWithScheme();
        // Nothing is cached; every call reads the cookie string for the base domain with its
        // scheme and has it inspected again.
        return new CookieStateInspector().isLoggedIn(CookieManager.getInstance().getCookie(url));
    }

    @Override
    public void setConnectionStatus(boolean online) {
        isOnline = online;
    }

    @Override
    public boolean isOnline() {
        return isOnline;
    }

    @Override
    public void setNetWorkType(String networkType) {
        getLogger().debug("Der Connectivity-Typ wird auf: " + networkType + " gesetzt.");
        // Writes through the static instance, which is this object whenever it was obtained via
        // getInstance.
        instance.netWorkType = networkType;
    }

    @Override
    public String getNetworkType() {
        return instance.netWorkType;
    }

}
