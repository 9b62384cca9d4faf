package de.pelsavia.framework.module.push.view;

import de.pelsavia.framework.core.mvp.FcmsMvp;

import java.util.Map;

/**
 * View der Push-Einstellungen, die der PushServicePresenter mit den geladenen Daten füllt.
 */
public interface IPushServiceView extends FcmsMvp.View {

	/**
	 * Erzeugt den Bereich für die Customer-Topics
	 *
	 * @param customerTopicSubscribed true, wenn der Customer-Topic bereits abonniert ist
	 */
	void createCustomerTopicEntry(boolean customerTopicSubscribed);

	/**
	 * Erzeugt die Einträge für die Push-Services und Push-Service-Äste
	 *
	 * @param services die dekodierte Antwort von fetchServicesAndSubscriptions
	 */
	void createServiceEntry(Map<String, Object> services);
}
