/*
 * Builds the extras map that opens the ereader. The ePaper id, start page and optional related
 * issue ids are nested under a data key and stored as JSON under ePaperData, next to the init
 * values JSON under initValues. A null or empty id is logged and yields null.
 */
package de.pelsavia.framework.module.ereader.activity;

import de.pelsavia.framework.module.brochure.presenter.InitValues;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EreaderActivityIntentData extends BasicClass {

    public EreaderActivityIntentData() {

    }


    public Map<String, String> get(String epaperId, List relatedIssueIds, int initPage, InitValues initValues) {

        getLogger().debug("get ( " + epaperId + ", " + relatedIssueIds + ", " + initPage + " )");

        if (epaperId == null || epaperId.isEmpty()) {
            getLogger().panic("Konnte das Öffnen des ePapers nicht triggern, da epaperId -> " + epaperId);
            return null;
        }

        Map<String, Object> ePaperData = new HashMap<>();

        // The data object must exist before the nested setParam calls write into it.
        UtilsMap.setParam("data", (new Json()).new ObjectMap<String, Object>(), ePaperData);
        UtilsMap.setParam("data", "ePaperId", epaperId, ePaperData);
        UtilsMap.setParam("data", "initPage", initPage, ePaperData);


        if (relatedIssueIds != null && ! relatedIssueIds.isEmpty()) {

            getLogger().debug("Es sind Prospekte bei der Ausgabe dabei");

            List<String> list = relatedIssueIds;
            Json.ArrayMap<String, Object> arrayMap = (new Json()).new ArrayMap<>();
            for (int i = 0; i < list.size(); i++) {

                // Ids are keyed by their index as strings, so ["a","b"] becomes {"0":"a","1":"b"}.
                arrayMap.put(String.valueOf(i), list.get(i));

            }

            UtilsMap.setParam("data", "relatedIssueIds", arrayMap, ePaperData);

        }

        getLogger().info("Das wir an die EreaderActivity übergeben: " + new Json().encode(ePaperData).toString());

        Map<String, String> data = new HashMap<>();
        data.put("ePaperData", new Json().encode(ePaperData).toString());
        // initValues must be non-null, since toJsonString is called on it directly.
        data.put("initValues", initValues.toJsonString());
        return data;

    }

}
