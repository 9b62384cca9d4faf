/*
 * Keeps a counter in shared preferences that increase() raises by one and get() hands to the web
 * frontend, where 1 stands for "nothing counted yet". The app's version code is stored next to it,
 * and the counter starts again at 1 on the first call or when the version code changes.
 */
package de.pelsavia.framework.utility.web;

import android.content.Context;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.SharedPrefsController;

public class CookieCounter extends BasicClass {

    /**
     * delivers the counted and saved value to the webfrontend
     */
    public int get() {
        String savedValue = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.COOKIE_COUNTER);
        // parseInt throws on stored text that is not a number.
        return savedValue == null ? 1 : Integer.parseInt(savedValue);
    }

    /**
     * increases the value every time by 1
     */
    public void increase(Context context) {
        int defaultValue = 1;

        String savedValue = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.COOKIE_COUNTER);

        // Prüfen ob ein Update gemacht wurde
        if (savedValue == null || isUpdate(context)) {
            // The version is saved before the reset so the next call's isUpdate sees the current
            // version and counts up. Example: stored version 40, app now 41, gives counter 1 and
            // stored version 41; the next call gives 2.
            saveVersionCodeInPref(new BuildInfo().getVersionCode(context));
            SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.COOKIE_COUNTER, String.valueOf(defaultValue));
            getLogger().debug("increase: value -> " + defaultValue);

            return;
        }

        int value = Integer.parseInt(savedValue);
        value++;
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.COOKIE_COUNTER, String.valueOf(value));
        getLogger().debug("increase: value -> " + value);
    }

    private boolean isUpdate(Context context) {
        int savedAppVersion = getAppVersionFromPrefs();
        // Prüfen ob ein Update gemacht wurde -> gespeicherte Version != Versionscode
        if (savedAppVersion == -1) {
            return false;
        }

        if (savedAppVersion != new BuildInfo().getVersionCode(context)) {
            return true;
        }

        return false;
    }

    private int getAppVersionFromPrefs() {
        String appVersion = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.COOKIE_VERSION);
        return appVersion == null ? -1 : Integer.parseInt(appVersion);
    }

    private void saveVersionCodeInPref(int version) {
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.COOKIE_VERSION, String.valueOf(version));
    }

}
