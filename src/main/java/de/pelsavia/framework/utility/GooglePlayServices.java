package de.pelsavia.framework.utility;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

import de.pelsavia.framework.core.Logger;

public class GooglePlayServices {

	private static Logger getLogger() {
		return Logger.getLogger(GooglePlayServices.class);
	}
	
	/**
	 * Erste Prüfmethode - ist der Google-Play Service installiert? 
	 * 
	 * @param context
	 * @return
	 */
	public static int checkGooglePlayServices(Context context) {
		// Returns the ConnectionResult code; anything but SUCCESS is meant for startIntervention.
		getLogger().debug("checkGooglePlayServices");
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}
	
	
	/**
	 * Methode versucht den Google-Play Service zu installieren. 
	 * Konnte die Überprüfung den Google-Play Service nicht bestätigen
	 * wird dem User ein Dialog zum installieren (oder überprüfen) angezeigt, falls nötig.
	 * 
	 * @param context
	 * @param status
	 */
	public static void startIntervention(Context context, int status) {
		getLogger().debug("startIntervention");
		
		/* Fehlerdialog der Google Play-Services anzeigen */
		GooglePlayServicesUtil.getErrorDialog(status,
				(Activity)context, 1).show();

	}
}
