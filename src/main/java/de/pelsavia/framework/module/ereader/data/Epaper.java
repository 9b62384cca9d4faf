package de.pelsavia.framework.module.ereader.data;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Epaper extends BasicClass {

    private int id = 0;
    private EpaperController ePaperController = null;
    private Thread downloadTask = null;
    private EpaperData ePaperData = null;
    private FullPdfDownloadTask downloader = null;

    /**
     * Instantiates a new eReader.
     * 
     * @param epaperId
     */
    private Epaper(int epaperId) {
        // The constructor is private, so instances come only from loadEpaper, and ePaperData is
        // never null afterwards.
        this.id = epaperId;
        ePaperData = new EpaperData();
    }

    /**
     * Loads an eReader instance by a given eReader id. If the id does not point
     * to an existing eReader, the function returns null. Loads an ePaper data
     * from the existing JSON-file.
     * 
     * @param epaperId
     * @return
     */
    public static Epaper loadEpaper(int epaperId) {
        Epaper epaper = null;
        // Lade das E-Paper JSON
        String epaperJson = FileSystemHelper.getInstance().readStringFromFile(
                new EpaperDirFactory().getEpaperJson(epaperId));
        // An empty file is logged and never parsed. Callers must handle a null result, which this
        // overload also returns after a JSON parse failure.
        if (epaperJson.isEmpty()) {
            Logger.getLogger(Epaper.class).error("Das Json-File der Ausgabe " + epaperId + " ist leer");
        } else
            try {
                epaper = loadEpaper(epaperId, new JSONObject(epaperJson));
            } catch (JSONException e) {
                Logger.getLogger(Epaper.class).panic(e);
            }
        return epaper;

    }

    /**
     * Lädt den ePaper vom JSON der bereits heruntergeladen wurde
     * 
     * @param epaperId
     * @param epaperJson
     * @return
     */
    public static Epaper loadEpaper(int epaperId, JSONObject epaperJson) {
        // Get the data JSON object
        Epaper epaper = new Epaper(epaperId);
        try {
            // Only a JSONException here becomes a null result. Other runtime exceptions raised
            // while filling propagate to the caller, such as NumberFormatException from a
            // non-numeric page key.
            epaper.getEpaperData().fillWithJsonData(epaperJson.getJSONObject("data"));
        } catch (JSONException e) {
            Logger.getLogger(Epaper.class).panic(
                    "Fehler beim Laden des Epapers: " + e + ", Epaper-Id: " + epaperId + ", Epaper-JSON"
                            + epaperJson);
            epaper = null;
        }
        return epaper;
    }

    /**
     * lädt den ePaper auf das Dateisystem herunter
     * 
     * @param eController
     * @param progressEntry
     */
    public boolean downloadFullPDF(EpaperController eController, ProgressListEntry progressEntry) {
        try {
            downloader = new FullPdfDownloadTask(progressEntry, eController);
            // True only means the download thread was handed off, not that the download finished.
            // Each call replaces downloader and downloadTask without stopping the thread started
            // by an earlier call.
            downloadTask = new ThreadFactory().trigger(downloader);
            return true;
        } catch (IllegalArgumentException e) {
            getLogger().panic(e);
        } catch (Exception e) {
            getLogger().panic(e);
        }
        return false;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the ePaperController
     */
    public EpaperController getEpaperController() {
        return ePaperController;
    }

    /**
     * @param ePaperController the ePaperController to set
     */
    public void setEpaperController(EpaperController ePaperController) {
        this.ePaperController = ePaperController;
    }

    /**
     * @return the downloadTask
     */
    public Thread getDownloadTask() {
        // Null until downloadFullPDF has succeeded once.
        return downloadTask;
    }

    /**
     * @return the ePaperData
     */
    public EpaperData getEpaperData() {
        return ePaperData;
    }

}
