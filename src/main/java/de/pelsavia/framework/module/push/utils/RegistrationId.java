/*
 * Looks up the stored registration id, preferring the push-notification value and falling back to
 * the auto-download value.
 */
package de.pelsavia.framework.module.push.utils;

import de.pelsavia.framework.utility.SharedPrefsController;

public class RegistrationId {
    /**
     * Liefert die gespeicherte RegistrierungsID (Pushservices, sonst Autodownload) oder einen Leerstring
     */
    public String get( ) {
        String viaPush = SharedPrefsController.getInstance().readValue( SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_REGID );
        String viaAutoDL = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_AUTO_DOWNLOAD_REGID);
        // An empty push id counts as missing, so the auto-download id is used; if both are null or
        // empty, "" is returned, never null.
        if( viaPush == null || viaPush.isEmpty() ){
            if( viaAutoDL == null || viaAutoDL.isEmpty() ){
                viaPush = "";
            } else {
                viaPush = viaAutoDL;
            }
        }
        return viaPush;
    }

}
