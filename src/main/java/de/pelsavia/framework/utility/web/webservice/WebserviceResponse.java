package de.pelsavia.framework.utility.web.webservice;

import org.json.JSONObject;

/**
 * Die Antwort des fCMS Webservice; getData() liefert die ganze Antwort (status, data, forbidden).
 */
public class WebserviceResponse {

    private final JSONObject data;

    public WebserviceResponse(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
