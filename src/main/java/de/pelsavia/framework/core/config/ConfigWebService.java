/*
 * Fetches the Android configuration from the backend. It builds the request on the base URL and
 * wraps the JSON reply in a WebserviceResponse for the caller to read.
 */
package de.pelsavia.framework.core.config;

import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

public class ConfigWebService extends BasicClass {

    /**
     * Wendet sich an den WebService, um die Config zu laden.
     * @return webService-Antwort
     */
    public WebserviceResponse getAndroidConfig() {
        // The path is joined to the base URL by buildBaseUrl, and the raw getJson result goes into
        // the response wrapper unchanged.
        return new WebserviceResponse(new HttpRequest(1000, 1000).getJson(BaseClass.getInstance().buildBaseUrl(
                "_fWS/json/app/0/getAndroidConfig")));
    }

}
