package de.pelsavia.framework.module.push.presenter;

import java.util.Map;

/**
 * Interface für den PushServicePresenter
 */
public interface IPushServicePresenter {

	/**
	 * Lädt Daten
	 * 
	 * @param ressourceId RessourceId
	 * @param regId Registrierungs-Id für Google oder für Apple
	 */
	public void fetchData(String ressourceId, String regId);
	
	/**
	 * Führt einen Push-Service Befehl aus.
	 * 
	 * @param deactivate Aktiviere Push:true, Deaktiviere Push:false
	 * @param pushservice Push-Typ
	 * @param regId Objekt-Id des Pushs
	 */
	public void enablePushService(boolean deactivate, String pushservice, String regId);
	
	/**
	 * Prüft, ob die Daten einen CustomerTopic enthalten
	 * 
	 * @param webServiceResponse Antwort des Webservices
	 * @return true, wenn ein CustomerTopic verfügbar ist
	 */
	public boolean isCustomerTopic(Map<String, Object> webServiceResponse);
}
