/*
 * Wraps remote calls for e-paper configuration, the edition list and push subscriptions. Each
 * public request method starts a new FcmsWebservice call. The call names a module, an action, an
 * id string and post parameters. Responses go to the one callback given at construction. getAboId
 * then reads a fetch or search result to find the subscription id that belongs to an edition.
 */
package de.pelsavia.framework.module.push.autodownload;

import de.pelsavia.framework.module.push.utils.PushWebServiceUtils;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AutoDownloadWebService extends BasicClass {

	/**
	 * Shared by every request; the wrapping callbacks below forward only when it is non-null.
	 */
	FcmsWebservice.IWebserviceCallback callback = null;

	public AutoDownloadWebService(FcmsWebservice.IWebserviceCallback callback) {
		super();
		this.callback = callback;
	}

	/**
	 * The e-paper id is the call's id argument, and an empty map means no post parameters are
	 * sent.
	 */
	public void getAndroidConfig(String ePaperId) {
		new FcmsWebservice().call(new FcmsWebservice.IWebserviceCallback() {

			@Override
			public void webServiceResponse(WebserviceResponse response) {
				if (callback != null) callback.webServiceResponse(response);
			}
		}, "epaper", "AndroidConfig", String.valueOf(ePaperId), new HashMap<String, Object>());
	}

	/**
	 * Uses id "0" with no parameters for the "listAll" action.
	 */
	public void getVersions() {
		new FcmsWebservice().call(new FcmsWebservice.IWebserviceCallback() {

			@Override
			public void webServiceResponse(WebserviceResponse response) {
				if (callback != null) callback.webServiceResponse(response);
			}
		}, "epaper_edition", "listAll", String.valueOf(0), new HashMap<String, Object>());
	}

	/**
	 * The edition id travels in the post parameters, built for type "epaper_issue", while the id
	 * argument stays "0".
	 */
	public void subscribe(String regId, String editionId) {
		new FcmsWebservice().call(new FcmsWebservice.IWebserviceCallback() {

			@Override
			public void webServiceResponse(WebserviceResponse response) {
				if (callback != null) callback.webServiceResponse(response);
			}
		}, "apnsphp_subscription", "subscribe", String.valueOf(0), getPostParamsForSubscription(regId, editionId));
	}

	/**
	 * Unlike the other subscription calls, the subscription id is the id argument; the post
	 * parameters carry only the registration id, with no type.
	 */
	public void unSubscribe(String regId, String idOfAbo) {
		new FcmsWebservice().call(new FcmsWebservice.IWebserviceCallback() {

			@Override
			public void webServiceResponse(WebserviceResponse response) {
				if (callback != null) callback.webServiceResponse(response);
			}
		}, "apnsphp_subscription", "unsubscribe", idOfAbo, getPostParamsForUnsubscription(regId));
	}

	/**
	 * Sends the same parameters as searchAndFetch; only the action name differs.
	 */
	public void fetch(String regId) {
		new FcmsWebservice().call(new FcmsWebservice.IWebserviceCallback() {

			@Override
			public void webServiceResponse(WebserviceResponse response) {
				if (callback != null) callback.webServiceResponse(response);
			}
		}, "apnsphp_subscription", "fetch", String.valueOf(0), getPostParamsForFetch(regId));
	}

	public void searchAndFetch(String registrationId) {
		new FcmsWebservice().call(new FcmsWebservice.IWebserviceCallback() {

			@Override
			public void webServiceResponse(WebserviceResponse response) {
				if (callback != null) callback.webServiceResponse(response);
			}
		}, "apnsphp_subscription", "searchAndFetch", String.valueOf(0), getPostParamsForSearchAndFetch(registrationId));
	}

	public void fetchList(String ePaperId) {
		// Hands the callback over directly instead of wrapping it, and posts a list of strings
		// instead of a map.
		new FcmsWebservice().call(callback, "epaper", "fetchList", String.valueOf(0), getPostParameterForFetchList(ePaperId));
	}

	private ArrayList<String> getPostParameterForFetchList(String ePaperId) {
		ArrayList<String> list = new ArrayList<String>();
		// For example, ePaperId "17" yields the single entry "ids[]=17".
		list.add("ids[]=" + ePaperId);
		return list;
	}

	private Map<String, Object> getPostParamsForSearchAndFetch(String registrationId) {
		return new PushWebServiceUtils().buildPostParams(registrationId, "epaper_issue");
	}

	private Map<String, Object> getPostParamsForSubscription(String regId, String editionId) {
		return new PushWebServiceUtils().buildPostParams(regId, "epaper_issue", editionId);
	}

	private Map<String, Object> getPostParamsForFetch(String regId) {
		return new PushWebServiceUtils().buildPostParams(regId, "epaper_issue");
	}

	private Map<String, Object> getPostParamsForUnsubscription(String regId) {
		return new PushWebServiceUtils().buildPostParams(regId);
	}

	/**
	 * Returns the subscription id for an edition, or null when "data" is absent, editionID is null
	 * or no entry matches. It expects "data" to map keys to entries, each holding its own "data"
	 * map.
	 */
	public Integer getAboId(Map<String, Object> fetchAndSearchResult, Integer editionID) {
		Integer integer = null;
		Map<String, Object> result = UtilsMap.getMap("data", fetchAndSearchResult);
		if (result != null && editionID != null) {
			// The first matching entry in the map's iteration order wins because of the break.
			for (Map.Entry<String, Object> item : result.entrySet()) {
				// Matching is by the entry's edition id under "data", "conditions", "id", as in
				// AutoDownloadDeactivator.
				if (editionID.equals(UtilsMap.getInt("data", "conditions", "id", item.getValue()))) {

					// For example, an entry whose data.conditions.id is 5 and data.id is 42
					// returns 42 for editionID 5.
					integer = UtilsMap.getInt("data", "id", item.getValue());
					break;
				}
			}
		}
		return integer;
	}
}
