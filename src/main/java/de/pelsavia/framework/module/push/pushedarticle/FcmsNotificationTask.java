package de.pelsavia.framework.module.push.pushedarticle;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.push.utils.PushWebServiceUtils;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.ArrayList;
import java.util.Map;

/**
 * FcmsNotificationTask führt Anfragen an den ApnsPhpWebService zur Registrierung
 * der mobileID am Server durch.
 */
public class FcmsNotificationTask implements Runnable {

	/**
	 * Hält die Registrierungs-Id.
	 */
	private String regId = null;

	/**
	 * Verwaltet die Aktion.
	 */
	private CallingType action = null;

	/**
	 * Hält den PushType fest.
	 */
	private String pushType = null;

	/**
	 * Id des jeweiligen Objektes für den Push.
	 */
	private String objectId = "0";

	/**
	 * Konstruktor legt Aktions-ID und MobiLeId fest.
	 * 
	 * @param mobileID
	 *            MobileId der Hardware.
	 * @param action
	 *            Auszuführende Aktion.
	 */
	public FcmsNotificationTask(String mobileID, CallingType action) {
		this.regId = mobileID;
		this.action = action;
	}

	@Override
	public void run() {
		// action must not be null, since name() is called before any branch.
		getLogger().debug("FcmsNotificationTask-Aufruf mit: " + action.name());

		final FcmsWebservice ws = new FcmsWebservice();

		if (action == CallingType.SUBSCRIBE) {
			FcmsWebservice.IWebserviceCallback webServiceCallback = new FcmsWebservice.IWebserviceCallback() {

				@Override
				public void webServiceResponse(WebserviceResponse response) {
					if (ws.isRequestFailed(response)) {
						getLogger().error("activate misslungen: " + response);
					} else {
						getLogger().debug(
								"activate erfolgreich: "
										+ response.getData().toString());
					}
				}
			};
			// Subscribe sends 0 as path id; the object id travels in the post params, except for
			// customerTopic.
			ws.call(webServiceCallback, "apnsphp_subscription", "activate",
					String.valueOf(0), getPostParamsForSubscripion(pushType,
							objectId));

		} else if (action == CallingType.UNSUBSCRIBE) {

			// customer Topic und pushservice haben beide nur eine Id, der
			// der Service
			if ("pushservice".equalsIgnoreCase(pushType)
					|| isCustomerTopic(pushType, objectId)) {

				// Sent with no callback, so the outcome of this deactivate is never logged.
				ws.call(null, "apnsphp_subscription", "deactivate",
						String.valueOf(objectId),
						getParameterAsList(CallingType.UNSUBSCRIBE, pushType,
								objectId));
			} else {

				// Other types go in two steps: fetch, then deactivate inside the fetch callback,
				// so deactivate is sent only after a successful fetch with a readable id.
				ws.call(
						new FcmsWebservice.IWebserviceCallback() {
							@Override
							public void webServiceResponse(WebserviceResponse response) {
								if (ws.isRequestFailed(response)) {
									getLogger().error("fetch misslungen: " + response);
								} else {

									// auslesen der Service_ID
									final int id;
									try {
										getLogger().error("fetch response: " + response.getData());
										// optJSONObject yields null when a level is missing, so
										// the resulting exception ends in the catch and no
										// deactivate is sent; a missing id reads as 0.
										id = response.getData()
												.optJSONObject("data")
												.optJSONObject("data")
												.optInt("id");
									} catch (Exception e) {
										getLogger().error("Konnte id nicht laden");
										return;
									}

									// The fetched id is sent as path id; objectId still travels
									// as parameter.
									ws.call(new FcmsWebservice.IWebserviceCallback() {
										@Override
										public void webServiceResponse(WebserviceResponse deactivateResonse) {
											if (ws.isRequestFailed(deactivateResonse)) {
												getLogger().info(
														"unsubscribe mit " + id
																+ " ist fehlgeschlagen");
											} else {
												getLogger().error(
														"unsubscribe ergolgreich");

											}
										}
									},
											"apnsphp_subscription",
											"deactivate",
											String.valueOf(id),
											getParameterAsList(
													CallingType.UNSUBSCRIBE,
													pushType, objectId));

								}
							}
						},
						"apnsphp_subscription",
						"fetch",
						String.valueOf(0),
						getParameterAsList(CallingType.FETCH, pushType,
								objectId));
			}

		} else if (action == CallingType.FETCH) {
			ws.call(
					new FcmsWebservice.IWebserviceCallback() {
						@Override
						public void webServiceResponse(WebserviceResponse response) {
							// Success needs a nonzero status; a missing status reads as 0 and
							// counts as failure.
							if (response != null && response.getData() != null
									&& response.getData().optInt("status") != 0) {
								getLogger().debug(
										"Fetch gelungen: " + response.getData());
							} else {
								getLogger().error("Fetch missglückt");
							}
						}
					}, "apnsphp_subscription", "fetch", String.valueOf(0),
					getParameterAsList(CallingType.FETCH, pushType, objectId));
		} else {
			// Reached only if a CallingType constant is added without a matching branch here.
			getLogger().panic("Konnte keine Action zuornden: " + action);
		}
	}

	/**
	 * Erstellt eine Liste von Strings. Signatur: GET-Variablenname = Value
	 * 
	 * @param callingType
	 *            Aktueller CallingType
	 * @param serviceType
	 *            Service-Type für den Request
	 * @param objectId
	 *            Objekt-Id, entpsricht der Id des Pushservices
	 * @return Liste von Strings
	 */
	private ArrayList<String> getParameterAsList(CallingType callingType,
			String serviceType, String objectId) {

		// Example: type news with objectId 12 gives os=android, token=<regId>, type=news,
		// objectId=12; for customerTopic the objectId entry is left out. The token comes from the
		// field regId.
		ArrayList<String> parameterList = new ArrayList<String>();
		parameterList.add("os=android");
		parameterList.add("token=" + regId);
		parameterList.add("type=" + serviceType);

		if (!isCustomerTopic(serviceType, objectId)) {
			parameterList.add("objectId=" + objectId);
		}

		return parameterList;
	}

	/**
	 * Gibt die Parameter als Map für einen Post-Aufruf zurück
	 * 
	 * @param serviceType
	 *            ID des Services
	 * @param condition
	 *            ID der Id des Pushservices, nicht der Pushservice
	 * @return Post-Parameter
	 */
	private Map<String, Object> getPostParamsForSubscripion(String serviceType,
			String condition) {

		final Map<String, Object> postParams;
		if (!isCustomerTopic(serviceType, condition)) {
			postParams = new PushWebServiceUtils().buildPostParams(regId,
					serviceType, condition);
		} else {
			postParams = new PushWebServiceUtils().buildPostParams(regId,
					serviceType);
		}
		return postParams;
	}

	/**
	 * Prüft, ob es sich beim Pushtyp um einen customerTopic handelt
	 * 
	 * @param pushType
	 *            Typ des Topics
	 * @param condition
	 *            Topic-Id, wird nicht ausgewertet
	 * @return true, wenn der Pushtyp customerTopic ist
	 * */
	private boolean isCustomerTopic(String pushType, String condition) {
		// Compared ignoring case; a null pushType gives false, and condition is never read.
		return "customerTopic".equalsIgnoreCase(pushType);
	}

	/**
	 * Setzt pushType
	 * 
	 * @param pushType
	 *            Push-Service
	 */
	public void setPushType(String pushType) {
		this.pushType = pushType;
	}

	/**
	 * Setzt die Push-Id-Nummer fest.
	 * 
	 * @param objectId
	 *            Push-Id-Nummer des Objektes.
	 */
	public void setObjectId(String objectId) {
		// Null or empty keeps the default "0".
		if (objectId != null && !objectId.isEmpty()) {
			this.objectId = objectId;
		}
	}

	/**
	 * Logger getLogger() gibt eine Instanz des Loggers zurück.
	 * 
	 * @return Instanz der Loggerklasse.
	 */
	private Logger getLogger() {
		return Logger.getLogger(this);
	}

	/**
	 * Aktionesbeschreibung.
	 */
	public enum CallingType {
		SUBSCRIBE, FETCH, UNSUBSCRIBE;
	}
}
