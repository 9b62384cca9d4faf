package de.pelsavia.framework.module.push.presenter;

import de.pelsavia.framework.core.ApplicationWrapper;
import de.pelsavia.framework.module.push.pushedarticle.FcmsNotificationTask;
import de.pelsavia.framework.module.push.pushedarticle.GcmNotificationTask;
import de.pelsavia.framework.module.push.pushedarticle.PushNotification;
import de.pelsavia.framework.module.push.utils.PushServiceWebService;
import de.pelsavia.framework.module.push.utils.RegistrationId;
import de.pelsavia.framework.module.push.view.IPushServiceView;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.Map;

/**
 * PushServicePresenterImpl prüft, ob der Nutzer bestimmte Pushservices in der
 * App abonniert hat.
 */
public class PushServicePresenterImpl extends BasicClass implements
		IPushServicePresenter, FcmsWebservice.IWebserviceCallback {

	/**
	 * Instanz der View
	 */
	private IPushServiceView pushServiceView = null;

	/**
	 * Konstruktor der aktuellen Klasse
	 * 
	 * @param pushServiceView
	 *            Instanz von IPushServiceView
	 */
	public PushServicePresenterImpl(IPushServiceView pushServiceView) {
		this.pushServiceView = pushServiceView;
	}

	@Override
	public void fetchData(String ressourceId, String regId) {
		new PushServiceWebService(this).fetchServicesAndSubscriptions(regId,
				ressourceId);
	}

	/**
	 * Going by the code, deactivate true subscribes and false unsubscribes; regId here becomes the
	 * task's object id, while the device token comes from RegistrationId.
	 */
	@Override
	public void enablePushService(final boolean deactivate,
			final String pushservice, final String regId) {

		// Runs on a new thread because the GCM registration below blocks on the network and the
		// task is run synchronously.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String regIdGcm = new RegistrationId().get();

				// für den Fall, dass die google Id manuelle geladen werden muss
				if (regIdGcm.isEmpty()) {
					GcmNotificationTask gcmValueHolder = new GcmNotificationTask(
							ApplicationWrapper.get(),
							new PushNotification(),
							"GCM_SENDER_ID_PLACEHOLDER");
					gcmValueHolder.run();
				}

				// The token is read again instead of reusing regIdGcm, so it is taken after the
				// manual load above.
				FcmsNotificationTask task;
				if (!deactivate) {
					task = new FcmsNotificationTask(new RegistrationId().get(),
							FcmsNotificationTask.CallingType.UNSUBSCRIBE);
				} else {
					task = new FcmsNotificationTask(new RegistrationId().get(),
							FcmsNotificationTask.CallingType.SUBSCRIBE);
				}
				task.setPushType(pushservice);
				task.setObjectId(regId);
				task.run();
			}
		}).start();
	}

	@Override
	public void webServiceResponse(WebserviceResponse response) {
		// The progress dialog is hidden in both cases; without data the response is just
		// logged.
		if (response != null && response.getData() != null) {
			Map<String, Object> map = new Json().decode(response.getData().toString());
			pushServiceView.hideProgressDialog();
			if(isCustomerTopic(map)) {
				pushServiceView.createCustomerTopicEntry(isCustomerTopicSubscribed(map));
			}
			
			pushServiceView.createServiceEntry(map);
		} else {
			pushServiceView.hideProgressDialog();
			getLogger().error("Antwort des Pushservices-Aufruf: " + response);
		}
	}



	@Override
	public boolean isCustomerTopic(Map<String, Object> webServiceResponse) {
		boolean isCustomerTopic = false;
		// A null map, a missing path data.customerTopic.available or a null value there all yield
		// false.
		if (webServiceResponse != null) {
			// statuscode wird nicht verarbeitet
			final Boolean isAvailable = UtilsMap.getBoolean("data",
					"customerTopic", "available", webServiceResponse);
			if (isAvailable != null) {
				isCustomerTopic = isAvailable.booleanValue();
			}
		}
		return isCustomerTopic;
	}


	/**
	 * Prüft, ob der Akteul neu geleadete Customer-Topic die aktuelle Topic-Id
	 * in der subscription hat
	 * 
	 * @param map
	 *            Aktuelles Map-Objekt
	 * @return Prüfungs-Ergebnis
	 */
	private boolean isCustomerTopicSubscribed(Map<String, Object> map) {
		final Object object = UtilsMap.getObject("data", "customerTopic",
				"subscription", map);
		// An absent subscription, or one whose text is "null" ignoring case, counts as not
		// subscribed.
		return object != null && !"null".equalsIgnoreCase(object.toString());
	}
	
	

}
