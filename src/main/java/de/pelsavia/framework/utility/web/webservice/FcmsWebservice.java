package de.pelsavia.framework.utility.web.webservice;

import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Diese Klasse stellt die Verbindung zum fCMS Webservice her.
 */
public class FcmsWebservice extends BasicClass {
    /**
     * Der WebserviceCallback Server Thread.
     */
    private Thread webserviceWorker = null;

    /**
     * Starte die Webservice Verbindung in einem eigenen Thread.
     */
    private void startWebserviceWorker() {
        // Each call() replaces this field before starting, so only the most recently started
        // request can be stopped through it.
        webserviceWorker.start();
        getLogger().debug("WebService-Thread wurde gestartet.");
    }

    /**
     * Stoppt den WebserviceWorker-Thread, falls dieser lÃ¤uft.
     */
    public void stopWebserviceWorker() {
        try {
            // interrupt() only sets the flag. getString checks it while reading and then returns
            // empty text, and the worker checks it again before the callback.
            webserviceWorker.interrupt();
            getLogger().debug("WebService-Thread wurde gestoppt.");
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    /**
     * Callback-Methode mit HashMap.
     *
     * @param callback   der Callback
     * @param module     das Modul, welches fÃ¼r die WS-Verbindung verwendet werden soll
     * @param method     die Methode, die im Webservice dann aufgerufen werden soll
     * @param id         die ID des Datenobjektes, welches vom Webservice zurÃ¼ckgeliefert werden soll
     * @param postParams Parameter, die an den Webservice mit Ã¼bergeben werden sollen (in dem Falle via POST)
     */
    public void call(final IWebserviceCallback callback, final String module, final String method, final String id,
            final Map<String, Object> postParams) {
        // Every call runs on its own new thread. Example: module "News", id "7", method "list"
        // gives base URL + "_fWS/json/news/7/list". Only the module is lowercased.
        webserviceWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                String webserviceUrl = BaseClass.getInstance()
                        .buildBaseUrl("_fWS/json/" + module.toLowerCase() + "/" + id + "/" + method);

                getLogger().debug("FcmsWebservice.call -> webserviceUrl-> " + webserviceUrl);

                // A null map, or one that encodes to an empty object, is sent as a GET. Anything
                // else is sent as a POST with the single form field "fWSin".
                JSONObject json = call(webserviceUrl, buildFWSinParameter(postParams));
                // This is checked only after the request returns, so an interrupt during the
                // request suppresses the callback. A null json is still wrapped and delivered.
                if (Thread.currentThread().isInterrupted()) {
                    getLogger().debug("Webservice-Thread wurde gecancelt, daher nicht den Callback triggern.");
                } else {
                    // The callback runs on the worker thread, not on the thread that called
                    // call().
                    if (callback != null) {
                        callback.webServiceResponse(new WebserviceResponse(json));
                    }
                }
            }
        });

        startWebserviceWorker();
    }

    /**
     * Callback-Methode mit ArrayList
     * @param callback der Callback
     * @param module das Modul, welches fÃ¼r die WS-Verbindung verwendet werden soll
     * @param method die Methode, die im Webservice dann aufgerufen werden soll
     * @param id die ID des Datenobjektes, welches vom Webservice zurÃ¼ckgeliefert werden soll
     * @param paraList Parameter, die an den Webservice mit Ã¼bergeben werden sollen
     */
    public void call(final IWebserviceCallback callback, final String module, final String method, final String id, final List<String> paraList) {
        webserviceWorker = new Thread(() -> {
            String webserviceUrl = BaseClass.getInstance().buildBaseUrl("_fWS/json/" + module.toLowerCase() + "/" + id + "/" + method);


            // The first entry opens the query with "/?" and later ones join with "&". For example
            // ["a=1","b=2"] gives ".../list/?a=1&b=2". Entries are appended without URL-encoding.
            for (int i = 0; i < paraList.size(); i++) {
                if (i == 0) {
                    webserviceUrl += "/?" + paraList.get(i);
                } else {
                    webserviceUrl +=  "&" + paraList.get(i);
                }
            }

            getLogger().debug("FcmsWebservice.call -> webserviceUrl-> " + webserviceUrl);

            // This variant always sends a GET.
            JSONObject json = call(webserviceUrl, null);
            if (Thread.currentThread().isInterrupted()) {
                getLogger().debug("Webservice-Thread wurde gecancelt, daher nicht den Callback triggern.");
            } else {
                if (callback != null) {
                    callback.webServiceResponse(new WebserviceResponse(json));
                }
            }
        });

        startWebserviceWorker();
    }

    /**
     * Bauen der fWSin-Parameter.
     *
     * @param postParams die Ãœbergebenen Parameter
     * @return die daraus resultierenden FWS In Parameter als HashMap
     */
    private Map<String, String> buildFWSinParameter(Map<String, Object> postParams) {
        Map<String, String> result;

        if (postParams == null) {
            result = null;
        } else {
            result = new HashMap<>();
            JSONObject jsonObject = new Json().encode(postParams);

            // An empty encoded object also yields null, so no POST is ever made with an empty
            // "fWSin".
            if (jsonObject.length() <= 0) {
                result = null;
            } else {
                result.put("fWSin", jsonObject.toString());
            }
        }

        return result;
    }

    /**
     * Generierung des JSON Objektes.
     *
     * @param url        die zu Ã¶ffnede Url
     * @param postParams Ãœbergebene Paramter als HashMap
     * @return das aus dem WS resultierte JSON Array als JSON Objekt
     */
    private JSONObject call(String url, Map<String, String> postParams) {
        if (postParams == null) {
            return new HttpRequest().getJson(url);

        } else {
            return new HttpRequest().getJson(url, postParams);
        }
    }

    /**
     * Build complete Url for Ajax Call.
     */
    public String buildUrl(String module, String method, String id) {
        // Builds the same URL shape as call(), without query parameters.
        return BaseClass.getInstance().buildBaseUrl("_fWS/json/" + module.toLowerCase() + "/" + id + "/" + method);
    }

    /**
     * PrÃ¼ft, ob die WebService Anfrage fehlgeschlagen ist. Das ist der Fall,
     * wenn keine Antwort bzw. keine Daten vorliegen oder der Status 0 ist.
     *
     * @param response das Ajax Response
     * @return boolean (true or false)
     */
    public boolean isRequestFailed(WebserviceResponse response) {
        // optInt returns 0 when "status" is missing or not a number, so a missing status also
        // counts as failed.
        return response == null || response.getData() == null || response.getData().optInt("status") == 0;
    }

    /**
     * Callback Interface fÃ¼r die Web-Service-Anfrage.
     *
     * @see WebserviceResponse
     */
    public interface IWebserviceCallback {
        /**
         * Diese Methode wird nach der Verarbeitung der Response mit Antworten Ã¼bergeben.
         *
         * @param response die Antwort des Servers
         */
        void webServiceResponse(WebserviceResponse response);
    }
}
