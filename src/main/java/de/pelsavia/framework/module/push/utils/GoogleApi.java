package de.pelsavia.framework.module.push.utils;

import android.content.Context;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.GooglePlayServices;

public class GoogleApi extends BasicClass {

    /**
     * Returns true without asking Play Services when neither push services nor autodownload are
     * enabled. Returns false for a null context, or when Play Services report a problem and the
     * intervention is started.
     */
    public boolean checkServicesForPushNotification( Context context ){
        getLogger().debug("checkGooglePlayService");
        boolean isEverythingFine = false;
        if( context != null ) {
            // Wenn also die Pushservices auf true stehen oder Autodownload aktiv ist, prüfe die Google Play Services
            if( new PushServicesHelper().arePushServicesEnabled() ||
                    FcmsProperties.getInstance().getBool("autodownload") ) {
                // Hole aktuelle GooglePlayServiceStatus
                int status = GooglePlayServices.checkGooglePlayServices(context);
                if (new PushServicesHelper().arePushServicesEnabled() || FcmsProperties.getInstance().getBool("autodownload")) {
                    // Wenn ein Wert > 0 kommt, dann wird die Google Play Services Intervention gestartet
                    if (status > 0) {
                        GooglePlayServices.startIntervention(context, status);
                    } else {
                        // ansonsten preise den Datengott - ist alles Fine  mit den Google Play Services
                        getLogger().debug("Alles OK mit Google Play Services.");
                        isEverythingFine = true;
                    }
                } else {
                    isEverythingFine = true;
                }
            } else {
                isEverythingFine = true;
            }
        } else {
            getLogger().panic("Fehler bei Pr\u00fcfung von Google Play Services.");
        }
        return isEverythingFine;
    }

}
