package de.pelsavia.framework.utility;

import android.os.Environment;

import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Verwaltet die gespeicherten ePaper: löscht einzelne Ausgaben und räumt alte Ausgaben auf,
 * wenn der Speicher knapp wird.
 */
public class ExpireHandler extends BasicClass {

    private static ExpireHandler instance = null;

    private ExpireHandler() {
    }

    public static synchronized ExpireHandler getInstance() {
        if (instance == null) {
            instance = new ExpireHandler();
        }
        return instance;
    }

    /**
     * Löscht das Verzeichnis des ePapers und den dazu gespeicherten Pfad.
     *
     * @param folderPath Basisverzeichnis des ePapers
     * @param ePaperId   Id des ePapers
     * @return true, wenn Verzeichnis und Pfad entfernt wurden
     */
    public synchronized boolean deleteEpaper(String folderPath, int ePaperId) {
        getLogger().debug("deleteEpaper ( " + folderPath + ", " + ePaperId + " )");
        File folder = new File(folderPath);
        FileSystemHelper.getInstance().deleteFolder(folder);
        boolean removed = SharedPrefsController.getInstance().removeEpaperPath(ePaperId);
        return removed && !folder.exists();
    }

    /**
     * Löscht die ältesten gespeicherten ePaper (nach timestamp.txt), solange auf dem Speicher
     * weniger als das Limit (BaseClass.*_STORAGE_LIMIT, in GB) frei ist. Die neueste Ausgabe
     * bleibt immer erhalten.
     */
    public synchronized void checkSavedEpapers() {
        getLogger().debug("checkSavedEpapers");
        HashMap<Integer, String> paths = SharedPrefsController.getInstance().getSavedEpaperPaths();
        EpaperDirFactory dirs = new EpaperDirFactory();

        final Map<Integer, Long> timestamps = new HashMap<>();
        for (Integer id : paths.keySet()) {
            timestamps.put(id, readTimestamp(dirs, id));
        }
        List<Integer> ids = new ArrayList<>(paths.keySet());
        Collections.sort(ids, (a, b) -> Long.compare(timestamps.get(a), timestamps.get(b)));

        for (int i = 0; i < ids.size() - 1 && isStorageLow(paths.get(ids.get(i))); i++) {
            getLogger().info("Speicher knapp, lösche ePaper " + ids.get(i));
            deleteEpaper(paths.get(ids.get(i)), ids.get(i));
        }
    }

    /**
     * Zeitpunkt des Downloads in Millisekunden; fehlt er, gilt das ePaper als das älteste.
     */
    private long readTimestamp(EpaperDirFactory dirs, int id) {
        String time = FileSystemHelper.getInstance().readStringFromFile(dirs.getEpaperTimestamp(id)).trim();
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private boolean isStorageLow(String path) {
        FileSystemHelper fs = FileSystemHelper.getInstance();
        boolean external = path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
        double free = external ? fs.getSizeOfExternalStorage() : fs.getSizeOfInternalStorage();
        double limit = external ? BaseClass.EXTERNAL_STORAGE_LIMIT : BaseClass.INTERNAL_STORAGE_LIMIT;
        // -1 heißt, der freie Speicher war nicht zu ermitteln: dann nichts löschen.
        return free >= 0 && free < limit;
    }
}
