package de.pelsavia.framework.module.ereader.utility;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.UtilsMap;

import java.util.Map;

/**
 * Bundle für die Daten des aktuellen ePapers.
 *
 */
public class EreaderBundle extends BasicClass {

    public void save(String data) {
        getLogger().debug("save ( " + data + " )");

        if (data != null && !data.isEmpty()) {
            SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.CURRENTEPAPER_DATA, data);
        }
    }

    /**
     * Extrahiert aus den angegebenen JSON-Daten die Werte, welche die Loader für
     * das Laden eines bestimmten ePapers benötigen.
     *
     * @param currentEpaperData die JSON-Daten des ePapers
     * @return die dekodierten Daten oder null, wenn keine Daten angegeben sind
     */
    public Map<String, Object> extract(String currentEpaperData) {
        return (((currentEpaperData != null) && !currentEpaperData.isEmpty())
                ? new Json().decode(currentEpaperData)
                : null);
    }

    public void delete() {
        getLogger().debug("delete ()");

        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.CURRENTEPAPER_DATA, "");
    }

    /**
     * Setzt die initPage in den angegebenen ePaper-Daten.
     *
     * @param currentEpaperData die JSON-Daten des ePapers
     * @param currentPage die aktuelle Seite
     * @return die angepassten Daten oder null, wenn keine Daten angegeben sind
     */
    public String setCurrentPage(String currentEpaperData, int currentPage) {
        getLogger().debug("setCurrentPage ( " + currentEpaperData + ", " + currentPage + " )");

        if ((currentEpaperData == null) || currentEpaperData.isEmpty()) {
            currentEpaperData = null;
        } else if (currentPage > 0) {
            Map<String, Object> current = extract(currentEpaperData);

            UtilsMap.setParam("initPage", String.valueOf(currentPage), current);
            currentEpaperData = new Json().encode(current).toString();
        }

        return currentEpaperData;
    }

    public String get() {
        return SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.CURRENTEPAPER_DATA);
    }
}
