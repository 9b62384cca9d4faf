package de.pelsavia.framework.module.push.pushedarticle;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.BuildInfo;

/**
 * Ruft GCM (Google)-spezifische Prozesse auf
 *
 */
public class GcmNotificationTask implements Runnable {

	/**
	 * Instanz von GoogleCloudMessaging
	 */
	private GoogleCloudMessaging gcm = null;

	/**
	 * Registrierungs-ID
	 */
	private String regID = "";

	/**
	 * Instanz von PushNotification
	 */
	private PushNotification pushNotification = null;

	/**
	 * Verwaltet die aktuelle Instanz des Context
	 */
	private Context context = null;

	/**
	 * Sender-Id von Google-Cloud-Messaging
	 */
	private String senderId;

	/**
	 * Konstruktot der aktuellen Klasse
	 *
	 * @param context     Primäre Anwendungsinformationen
	 * @param pushNotif   PushNotification-Instanz
	 * @param pushsenderKey GCM-Sender-ID
	 */
	public GcmNotificationTask(Context context, PushNotification pushNotif,
                               String pushsenderKey) {
		this.context = context;
		this.pushNotification = pushNotif;
		this.senderId = pushsenderKey;
	}

	@Override
	public void run() {
		// Any missing input ends the task before pushNotification is touched, so neither an id nor
		// a version code is stored.
		if (context == null || pushNotification == null || senderId == null
				|| senderId.isEmpty()) {
			getLogger().panic("Fehler im Registrierungstask");
			return;
		}

		try {
			getLogger().debug("Hole Registration-ID von GCM");
			gcm = GoogleCloudMessaging.getInstance(context);
			// register blocks on the network and must not be called on the main thread.
			regID = gcm.register(senderId);
			getLogger().debug("Das ist die RegID: " + regID);
		} catch (Exception e) {
			getLogger().error("Registrierung bei GCM fehlgeschlagen.");
			regID = "";
		}
		// Runs after a failed registration too, storing the empty id together with the current
		// version code.
		pushNotification.setRegistrationId(regID);
		pushNotification.saveVersionCodeInPref(new BuildInfo()
				.getVersionCode(context));
	}

	/**
	 * gibt eine Instanz der Logger-Klasse zurück
	 * @return Logger Instanz
	 */
	private Logger getLogger() {
		return Logger.getLogger(this);
	}
}
