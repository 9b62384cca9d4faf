/*
 * Stand-in for GooglePlayServicesUtil of the Google Play services SDK (availability check), which
 * no registry serves: only the members this app calls. The push stand-in (GoogleCloudMessaging)
 * is always at hand, so the check answers 0 (SUCCESS).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static final int SUCCESS = 0;

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /**
     * A plain dialog that names the error code.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        Dialog dialog = new Dialog(activity);
        dialog.setTitle("Google Play-Dienste nicht verfügbar (" + errorCode + ")");
        return dialog;
    }
}
