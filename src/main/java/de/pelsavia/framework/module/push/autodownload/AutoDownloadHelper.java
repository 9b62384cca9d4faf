package de.pelsavia.framework.module.push.autodownload;

import android.content.Context;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.web.NetworkHandler;

/**
 * Verwaltet die Einstellungen und die Registrierung des automatischen Downloads.
 */
public class AutoDownloadHelper extends BasicClass {
    /** Ist das Geraet online? */
    protected boolean isOnline(Context context) {
        return NetworkHandler.isConnected(context.getApplicationContext());
    }

    /** Ist das Geraet in einem Netzwerk das gewollt ist (WLAN ON/OFF)? */
    protected boolean isNetWorkTypeOk() {
        getLogger().debug("isNetWorkTypeOk");
        // With WLAN-only on, only the network type "wifi", in any case, passes. Otherwise every
        // network type is accepted.
        return isWlan() ? "wifi".equalsIgnoreCase(GlobalState.getInstance().getNetworkType()) : true;
    }

    /** Soll der automatische Download nur bei WLAN gestartet werden? */
    public boolean isWlan() {
        getLogger().debug("isWlan");

        String prefWlan = SharedPrefsController.getInstance().readValue(
                SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_WLAN);
        // An unset preference means WLAN-only. Any stored value other than "true", in any case,
        // turns it off.
        return (prefWlan == null) ? true : Boolean.parseBoolean(prefWlan);
    }

    /** Soll der automatische Download nur bei WLAN gestartet werden? */
    public void setWlan(boolean isWlanValue) {
        getLogger().debug("setWlan ( " + isWlanValue + " )");

        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_WLAN,
                String.valueOf(isWlanValue));
    }

    /**
     * Gibt die Registration Id zurueck.
     *
     * @return Die Registration Id.
     */
    public String getRegistrationId(Context context) {
        // Returns "" when no id is stored, or when it was stored under a different app version
        // code.
        String registrationId = SharedPrefsController.getInstance().readValue(
                SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_AUTO_DOWNLOAD_REGID);

        if (registrationId == null || registrationId.isEmpty()) {
            // vermutlich war der automatische Download noch garnicht an, daher
            // kein Grund zur Sorge.
            Logger.getLogger(AutoDownloadHelper.class).debug("keine Reg-ID in den Prefs vorhanden, daher "
                    + "war der auto Download noch nicht an.");
            return "";
        }

        int registrationVersion = getAppVersionFromPrefs();
        int currentVersion = new BuildInfo().getVersionCode(context);
        // The id is tied to the version code saved beside it. For example, saved 41 and running 42
        // gives "". A missing version reads as -1 and never matches, since Android version codes
        // are positive.
        if (registrationVersion != currentVersion) {
            // Registration not done for this version, hence, it is stored for
            // a version which does not exist anymore.
            return "";
        }

        return registrationId;
    }

    /**
     * Erstellt die angegebenene Registration Id.
     *
     * @param registration
     *            Die RegId.
     */
    public void setRegistrationId(String registration) {
        // Pair this with saveVersionCodeInPref, or getRegistrationId will reject the id.
        SharedPrefsController.getInstance().writeValue(
                SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_AUTO_DOWNLOAD_REGID, registration);
    }

    /**
     * Gibt die App-Version des registrierten Benutzers zurück. Ist keine
     * Version vorhanden wird -1 zurück gegeben.
     *
     * @return Versionnummer.
     */
    private int getAppVersionFromPrefs() {
        String version = SharedPrefsController.getInstance().readValue(
                SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_AUTO_DOWNLOAD_VERSION);
        // A stored value that is not an integer makes parseInt throw NumberFormatException.
        return version == null ? -1 : Integer.parseInt(version);
    }

    /**
     * Speichert die App-Version in den Preferences.
     *
     * @param versionId
     *            Die Versionsnummer.
     */
    public void saveVersionCodeInPref(int versionId) {
        SharedPrefsController.getInstance().writeValue(
                SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_AUTO_DOWNLOAD_VERSION,
                String.valueOf(versionId));
    }

    /**
     * Speichert, ob dem Benutzer der Autodownload Dialog bereits angezeigt wurde.
     *
     * @param value True, wenn er angezeigt wurde, sonst false
     */
    public void setDialogSufferedByUser(boolean value) {
        SharedPrefsController.getInstance().writeValue(
                SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG, String.valueOf(value));
    }

}
