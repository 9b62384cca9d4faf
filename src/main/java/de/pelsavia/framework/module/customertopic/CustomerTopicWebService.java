package de.pelsavia.framework.module.customertopic;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fragt beim fCMS die Anzahl der Artikel zu den Themen des Nutzers ab
 * (GET _fWS/json/customertopic/0/count, Antwort {"status":1,"data":{"Article":3}}).
 */
public class CustomerTopicWebService extends BasicClass {

    /**
     * Wird nur bei erfolgreicher Antwort aufgerufen, im Thread des Webservice.
     */
    public interface ICustomerTopicCallback {
        void counted(SealedTopic topic);
    }

    public void getCount(final ICustomerTopicCallback callback) {
        final FcmsWebservice webservice = new FcmsWebservice();
        webservice.call(response -> {
            if (webservice.isRequestFailed(response)) {
                getLogger().error("Die Anzahl der Themen-Artikel konnte nicht geholt werden.");
            } else if (callback != null) {
                callback.counted(new SealedTopic(response.getData().optJSONObject("data")));
            }
        }, "customertopic", "count", String.valueOf(0), new HashMap<String, Object>());
    }

    /**
     * Die Zähler der Antwort, nach Typ (z.B. "Article").
     */
    public static class SealedTopic {
        private final JSONObject counts;

        SealedTopic(JSONObject counts) {
            this.counts = counts;
        }

        /**
         * @return die Anzahl als Zahl-Text, oder null, wenn der Typ fehlt
         */
        public String getTopicCount(String type) {
            return counts != null && counts.has(type) ? String.valueOf(counts.optInt(type)) : null;
        }
    }
}
