/*
 * Turns off automatic downloads for one e-paper by chaining web service calls. fetchList with the
 * e-paper id yields an edition id; searchAndFetch with the stored registration id then lists this
 * device's subscriptions, and each subscription whose condition id matches that edition is
 * unsubscribed. Each step runs in the callback of the previous one, so deactivate returns before
 * any of it happens, and failures are only logged.
 */
package de.pelsavia.framework.module.push.autodownload;

import android.content.Context;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.Map;

/**
 * Diese Klasse deaktiviert den Autoload zu einer Edition.
 */
public class AutoDownloadDeactivator extends BasicClass {
    /**
     * Deaktiviert den Autoload.
     *
     * @param context Der Context.
     * @param ePaperId Die Ausgabe Id.
     */
    public void deactivate(final Context context, final String ePaperId) {
        getLogger().debug("deactivate ( " + context + ", " + ePaperId + " )");

        // Without a context no registration id can be read, so nothing is sent and the failure is
        // logged at panic level.
        if (context == null) {
            getLogger().panic("Konnte Deaktivierung des AutoDl einer Ausgabe nicht durchführen: " + "context -> "
                    + context + ", " + "ePaperId -> " + ePaperId);
            return;
        }

        // hole alle Abos zur Ausgabe ePaperId von der Marktplatzschnittstelle
        FcmsWebservice.IWebserviceCallback cb = new FcmsWebservice.IWebserviceCallback() {
            @Override
            public void webServiceResponse(WebserviceResponse response) {
                // A missing response or body ends the chain with an error log and no subscription
                // is touched.
                if (response == null || response.getData() == null) {
                    getLogger().error("Fehler bei fetchList - " + ": ePaperId -> " + ePaperId + ", " + "response -> "
                            + response);
                    return;
                }

                Map<String, Object> decodedResonse = new Json().decode(response.getData().toString());
                // The edition id is looked up under the keys data, the e-paper id, data and
                // issueId; a null result leads to the error branch below.
                final Integer editionId = UtilsMap.getInt("data", String.valueOf(ePaperId), "data", "issueId", decodedResonse);

                if (editionId != null) {
                    // auf einem Schlag abhaken.
                    FcmsWebservice.IWebserviceCallback callback = new FcmsWebservice.IWebserviceCallback() {
                        @Override
                        public void webServiceResponse(WebserviceResponse response) {
                            if (response == null || response.getData() == null) {
                                getLogger().error("Fehler bei searchAndFetch - " + ": ePaperId -> " + ePaperId + ", "
                                        + "response -> " + response);
                                return;
                            }

                            Map<String, Object> decoded = new Json().decode(response.getData().toString());
                            Map<String, Object> entries = UtilsMap.getMap("data", decoded);

                            // Without a data map there is nothing to iterate, so no unsubscribe is
                            // attempted.
                            if (entries == null) {
                                getLogger().error("Kann kein Unsubcribe durchführen, da das JSON nicht geparst werden "
                                        + "konnte: " + response.getData());
                                return;
                            }

                            int length = entries.size();
                            // Entries are read by the string keys "0", "1" and so on up to size
                            // minus one, so a map of 3 entries is read at "0", "1" and "2"; only
                            // those keys are visited.
                            for (int idx = 0; idx < length; ++idx) {
                                Map<String, Object> entry = UtilsMap.getMap(String.valueOf(idx), entries);
                                Integer id = UtilsMap.getInt("data", "id", entry);
                                Integer tmpEditionId = UtilsMap.getInt("data", "conditions", "id", entry);

                                // Entries lacking an id or a condition id are skipped; intValue
                                // compares the numbers themselves rather than Integer objects.
                                if (id != null && tmpEditionId != null && tmpEditionId.intValue() == editionId.intValue()) {
                                    // Each unsubscribe gets a null callback, so its outcome is not
                                    // reported here, and the registration id is read again from
                                    // preferences for every match.
                                    new AutoDownloadWebService(null).unSubscribe(new AutoDownloadHelper()
                                            .getRegistrationId(context), String.valueOf(id));
                                }
                            }
                        }
                    };

                    // deaktiviere nun alle abos zu Edition editionId
                    new AutoDownloadWebService(callback).searchAndFetch(
                            new AutoDownloadHelper().getRegistrationId(context));
                } else {
                    getLogger().error("Fehler beim Auswerten von editionId: " + "ePaperId -> " + ePaperId + ", "
                           + "response.getData() -> " + response.getData());
                }
            }
        };

        // The chain starts here; String.valueOf turns a null e-paper id into the text "null".
        new AutoDownloadWebService(cb).fetchList(String.valueOf(ePaperId));
    }
}
