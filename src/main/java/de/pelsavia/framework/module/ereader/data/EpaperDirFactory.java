package de.pelsavia.framework.module.ereader.data;

import android.content.Context;
import android.text.TextUtils;

import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.io.File;

/**
 * This class should work as an uniform way to get the important folders for the
 * ereader library. The root path and the internal folder structure should be
 * consistent for all purposes. Since instantiation of all of the File-Objects
 * is done quite some times, the object should be used wherever possible to make
 * sure, we use a consistent way and return proper File-Objects or the like.
 * 
 * 
 */
public class EpaperDirFactory extends BasicClass {

    /**
     * Method returns the base directory of the ePaper. If the SharedPrefsController
     * already contains the path, we return the path from there otherwise the base path
     * will be generated
     * 
     * @return
     */
    public String getEpaperBasePath(int epaperId) {
        // Get the epaperSharedPreferencesPath
        String sp = SharedPrefsController.getInstance().readEpaperPath(epaperId);

        // A path stored for this id wins and is used as is. The subdirectory methods append "pdf/"
        // and the like directly, so a stored path must end with a separator. Otherwise the eReader
        // base path plus the id and "/" is used, so id 42 gives "<base>42/".
        if (TextUtils.isEmpty(sp)) {
            sp = BaseClass.getInstance().getEreaderBasePath() + epaperId + "/";
        }

        return sp;
    }

    /**
     * Method returns the pdf directory of the ePaper.
     * 
     * @return
     */
    public String getEpaperPdfDir(int epaperId) {
        return getEpaperBasePath(epaperId) + "pdf/";
    }

    /**
     * Method returns the pdf-file of the specific page number of the ePaper. The
     * range of the pdfNumber is from 1 to N, where N is the last page-number of the
     * ePaper.
     * 
     * @param pdfNumber
     * @return
     */
    public File getEpaperPdf(int epaperId, int pdfNumber) {
        // For id 42 with no stored path, page 3 gives "<base>42/pdf/3.pdf".
        return new File(getEpaperPdfDir(epaperId) + pdfNumber + ".pdf");
    }

    /**
     * Methods returns the thumbnail directory of the ePaper
     * 
     * @return
     */
    public String getEpaperThumbnailDir(int epaperId) {
        return getEpaperBasePath(epaperId) + "thumbnails/";
    }

    /**
     * Method returns the thumbnail file of the specified page-number of the ePaper. The
     * range of the thumbNumber is from 1 to N, where N is the last page-number of the
     * ePaper.
     * 
     * @param thumbNumber
     * @return
     */
    public File getEpaperThumbnail(int epaperId, int thumbNumber) {
        return new File(getEpaperThumbnailDir(epaperId) + thumbNumber + ".jpg");
    }

    /**
     * Methods returns the cache directory of the ePaper
     * 
     * @return
     */
    public String getEpaperCacheDir(int epaperId) {
        return getEpaperBasePath(epaperId) + "cache/";
    }

    /**
     * Method returns the chache-file of the specified page-number of the ePaper. The
     * range of the cacheNumber is from 1 to N, where N is the last page-number of the
     * ePaper.
     * 
     * @param cacheNumber
     * @return
     */
    public File getEpaperCacheFile(int epaperId, int cacheNumber) {
        return new File(getEpaperCacheDir(epaperId) + cacheNumber + ".jpg");
    }

    /**
     * Returns the path, where all the ePaper data should be stored. This should be
     * epaper.json, preview.jpg and previewAsBase64 information.
     * 
     * @param epaperId
     * @return
     */
    public String getEpaperDataPath(int epaperId) {
        return getEpaperBasePath(epaperId) + "data/";
    }

    /**
     * Returns the file-descriptor of the preview-file of the ePaper
     * 
     * @param epaperId
     * @return
     */
    public File getPreviewImage(int epaperId) {
        return new File(getEpaperDataPath(epaperId) + "preview.jpg");
    }

    /**
     * Returns the file-descriptor of the preview-image as a base64-encoded String
     * 
     * @param epaperId
     * @return
     */
    public File getPreviewStringFile(int epaperId) {
        return new File(getEpaperDataPath(epaperId) + "previewBase64.txt");
    }

    /**
     * Method returns the base64-encoded String of the preview.jpg, read from the
     * previewBase64.txt file.
     * 
     * @param epaperId
     * @return
     */
    public String getPreviewAsBase64EncodedString(int epaperId) {
        File file = getPreviewStringFile(epaperId);
        if (file == null)
            return "";
        else
            return FileSystemHelper.getInstance().readStringFromFile(file);
    }

    /**
     * Returns the file-system information of the epaper.json file
     * 
     * @param epaperId
     * @return
     */
    public File getEpaperJson(int epaperId) {
        return new File(getEpaperDataPath(epaperId) + "epaper.json");
    }

    /**
     * Returns the file-system information of the timestamp.txt file
     * 
     * @param epaperId
     * @return
     */
    public File getEpaperTimestamp(int epaperId) {
        return new File(getEpaperDataPath(epaperId) + "timestamp.txt");
    }

    /**
     * This function can be used to create all folders that are needed by the system.
     * If the folders already exists, we report success but skip the creation.
     * 
     * @param epaperId
     * @return
     */
    public boolean createFolders(int epaperId) {
        FileSystemHelper fs = new FileSystemHelper();
        String paths[] = {
                // Epaper-Basis
                getEpaperBasePath(epaperId),
                // Thumbnails
                getEpaperThumbnailDir(epaperId),
                // Pdfs
                getEpaperPdfDir(epaperId),
                // Data
                getEpaperDataPath(epaperId),
                // Cache
                getEpaperCacheDir(epaperId) };

        // The base directory comes first so that it exists before its subdirectories. The loop
        // stops at the first failure and leaves folders created so far in place.
        for (String path : paths) {

            // Check && create the epaper-directory if needed
            File file = new File(path);
            // Existing directories are skipped, but a path occupied by a regular file is still
            // passed to makeDir.
            if (!file.isDirectory() || !file.exists()) {
                if (!fs.makeDir(path)) {
                    getLogger().error("Fehler beim Anlegen des Verzeichnis " + path);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Method should return the base-path of the eReader. This can be either the
     * external or the internal file-system.
     * 
     * If the external file-system is writable and has more than 0.1 free on it,
     * an eReader folder there will be used, otherwise we check if the internal
     * drive has more than 0.1 free. If no folder can be used, null is returned.
     * 
     * @param context
     * @return
     */
    public String findEreaderBasePath(Context context) {
        // Result
        String basePath = null;
        String reader = File.separator + "eReader" + File.separator;
        // Prüfe den freien internen Speicher und ob der externe Speicher beschreibbar ist
        double internalSize = FileSystemHelper.getInstance().getSizeOfInternalStorage();
        boolean isWritable = FileSystemHelper.getInstance().checkReadWriteExternalStorage();

        // Check den externen Speicher
        if (isWritable) {

            double externalSize = FileSystemHelper.getInstance().getSizeOfExternalStorage();

            // External storage is used only when it is writable and above the threshold. If it is
            // writable but too full, internal storage is tried. If it is not writable, external
            // space is never checked.
            if (externalSize > 0.1) {
                File f = new File(context.getExternalFilesDir(null).getAbsolutePath() + reader);
                // The result of mkdirs is ignored and isDirectory decides instead, so a directory
                // that already exists counts as success.
                f.mkdirs();
                // getAbsolutePath drops the trailing separator, so every branch returns a path
                // ending in "eReader" without one.
                if (f.isDirectory())
                    basePath = f.getAbsolutePath();
            }
            // Nutze ansonsten den internen Speicher...
            else if (internalSize > 0.1) {
                File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "eReader");
                file.mkdirs();
                if (file.isDirectory())
                    basePath = file.getAbsolutePath();
            }
        }
        // Check den internen Speicherplatz
        else if (internalSize > 0.1) {
            File file = new File(context.getFilesDir().getAbsolutePath() + "/eReader");
            file.mkdirs();
            if (file.isDirectory())
                basePath = file.getAbsolutePath();
        }

        // Null when neither storage passes its check or the folder could not be created.
        return basePath;
    }

}
