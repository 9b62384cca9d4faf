package de.pelsavia.framework.core.config;

import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.FcmsUri;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Persists the downloaded config as config.properties in the "config" folder under the internal
 * files directory. The save time is kept in the shared preferences.
 */
public class AndroidConfigDirFactory extends BasicClass {
    /**
     * Erzeugt das Config-Verzeichnis, sofern dieses noch nicht besteht.
     * @return Das File-Objekt des Verzeichnisses.
     */
    public File createConfigFolder() {
        File configFolder = new File(this.getBasePath());
        if (!configFolder.exists()) {
            // The mkdirs result is not checked. If creation fails, later writes into the folder
            // fail with an IOException.
            configFolder.mkdirs();
        }
        return configFolder;
    }

    private String getBasePath() {
        return BaseClass.getInstance().getInternalFilesDir() + FcmsUri.ensureTrailingSlash("config");
    }



    /**
     * Symbolisiert den Vorgang, zentrale Einstellungen(Features/Hauptvalues) auf das lokale FileSystem zu übernehmen.
     */
    public boolean saveConfig(String androidConfig) {
        boolean saved = true;
        getLogger().debug("saveConfig ( " + androidConfig + " )");
        try {
            Map<String, Object> config = new Json().decode(androidConfig);
            Map<String, Object> data = UtilsMap.getMap("data", config);
            // A missing or empty "data" map returns false and leaves the current properties and
            // the file untouched.
            if (data == null || data.isEmpty()) {
                saved = false;
            } else {
                FcmsProperties prop = FcmsProperties.getInstance();
                // Clears the shared singleton so keys from the previous config do not survive. If
                // a later step throws, the singleton stays partly filled.
                prop.clear();
                Map<String, Object> features = UtilsMap.getMap("features", data);
                List<String> featureList = UtilsMap.getMapKeysAsList(features);
                // Order: feature flags first, then the values of each feature, then the settings
                // that sit beside the features.
                prop.setFeatures(features);
                prop.setValues(featureList, data);
                prop.setCommonValues(featureList, data);
                // Write errors are swallowed inside this call, so saveConfig still returns true
                // when the file could not be written.
                storePropertiesToFileSystem(prop, getPathToProperties());
            }
        } catch (Exception e) {
            getLogger().error(e);
            saved = false;
        }
        return saved;
    }

    /**
     * Speichert eine beliebige Properties-Datei im lokalen FileSystem ab.
     * @param prop   Objekt, welches in das Filesystem geschrieben werden soll.
     * @param pathToProperties  Pfad, in den das Objekt geschrieben werden soll.
     */
    private void storePropertiesToFileSystem(Properties prop, String pathToProperties) {
        try {
            // The old file is deleted before writing. If the write fails, no config file remains,
            // and loadPropertiesFromFileSystem returns null.
            deleteConfig();
            try (FileWriter writer = new FileWriter(new File(pathToProperties))) {
                prop.store(writer, "");
            }
            // nachdem die Datei erfolgreich gespeichert wurde:
            storeTimeStamp(Calendar.getInstance().getTimeInMillis());
        } catch (IOException ioError) {
            getLogger().panic(ioError);
        }
    }

    /**
     * Setzt den Timestamp für die letzte Config-Änderung in den Shared-Preferences.
     * @param time  Zeitstempel der letzten Änderung.
     */
    private void storeTimeStamp(long time) {
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.CONFIG_TIMESTAMP, String.valueOf(time));
    }

    /**
     * Liefert den Zeitstempel der letzten Änderung an der Config. (Wird in den Shared-Prefs abgelegt).
     * @return  Zeitstempel der letzten Konfigurationsänderung.
     */
    public long getLastTime() {
        String time = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.CONFIG_TIMESTAMP);
        // Returns 0 when no config was ever saved.
        return time == null ? 0L : Long.parseLong(time);
    }

    /**
     * Lädt die Config aus dem Filesystem in das FcmsProperties-Objekt.
     * Dies ist das Deserialisieren.
     * @return  Objekt, welches alle Properties der Config enthält.
     */
    public FcmsProperties loadPropertiesFromFileSystem() {
        FcmsProperties stored = FcmsProperties.getInstance();
        File file = new File(getPathToProperties());
        // Returns null both when the file is missing and when loading fails. In the failure case
        // the singleton has already been cleared.
        if (!file.exists()) {
            getLogger().debug("Die Config-File existiert noch nicht.");
            stored = null;
        } else {
            try {
                stored.clear();
                try (FileReader reader = new FileReader(file)) {
                    stored.load(reader);
                }
            } catch (Exception e) {
                getLogger().panic(e);
                stored = null;
            }
        }
        return stored;
    }

    /**
     * Löscht die aktuelle(alte) Config.
     * @return      True -> wenn das löschen erfolgreich war.
     *              False -> andernfalls.
     *
     */
    public boolean deleteConfig() {
        boolean del = false;
        try {
            // Returns false when the file does not exist. Exceptions are swallowed and also give
            // false.
            del = new File(getPathToProperties()).delete();
        } catch (Exception e) {
        }
        return del;
    }

    /**
     * Baut den String auf, wo die Config abgespeichert wird.
     * @return formatierter Pfad für das Ablegen der Config im lokalen FileSystem.
     */
    private String getPathToProperties() {
        // Creates the folder on every call so it exists before writing. The result is the config
        // folder path plus "/config.properties".
        return  FcmsUri.ensureTrailingSlash(new AndroidConfigDirFactory().createConfigFolder().getAbsolutePath())
                + "config.properties";
    }

}
