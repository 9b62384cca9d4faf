/*
 * Asks the pushnotification_service backend for the services and subscriptions of a device token,
 * optionally narrowed by a category id, and hands the response to the callback given in the
 * constructor. The request body is built from os, token and an optional treeId.
 */
package de.pelsavia.framework.module.push.utils;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.HashMap;
import java.util.Map;

public class PushServiceWebService extends BasicClass {

    /**
     * May be null; the response is then dropped.
     */
    FcmsWebservice.IWebserviceCallback callback = null;

    public PushServiceWebService( FcmsWebservice.IWebserviceCallback responseHandler ){
        callback = responseHandler;
    }

    public void fetchServicesAndSubscriptions( String token, String categorieId ){
        getLogger().debug("fetchServicesAndSubscriptions ( <token>, " + categorieId + " )");
        // The lambda reads the callback field only when the response arrives, so it uses whatever
        // callback is set at that moment.
        new FcmsWebservice().call( (WebserviceResponse response) -> {
            if (callback != null) {
                callback.webServiceResponse(response);
            }
        }, "pushnotification_service", "fetchServicesAndSubscriptions",
                String.valueOf( 0 ),
                getPostParamsForFetchAndSubscription(token, categorieId));
    }

    private Map<String, Object> getPostParamsForFetchAndSubscription( String token, String categorieId  ){
        // Parameter für den WebService bereiten - hier werden die Daten für den Protokoll-Body eingetragen
        Map<String, Object> postParams = new HashMap<>();
        UtilsMap.setParam("os", "android", postParams);
        UtilsMap.setParam("token", token, postParams);
        // treeId muss in den Utils Map nicht gespeichert werden, wenn dieser null ist oder leer
        if( categorieId != null && !categorieId.isEmpty() ) {
            // treeId is only added for a non-empty category id; null or "" leaves the key out of
            // the body entirely.
            UtilsMap.setParam("treeId", categorieId, postParams);
        }
        return postParams;
    }

}
