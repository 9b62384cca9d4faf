/*
 * Decides whether the stored Android config is stale, fetches a fresh copy from the config web
 * service if so, and saves it through AndroidConfigDirFactory. load first asks checkConfig, which
 * compares the last store time against the "config.expire" interval in minutes. getAndroidConfig
 * turns any exception into a null result, which load handles like a failed save and only logs.
 * load ends by reading the properties from the file system in every case, so a failed fetch leaves
 * the previously stored config in use.
 */
package de.pelsavia.framework.core;

import android.support.annotation.Nullable;

import de.pelsavia.framework.core.config.AndroidConfigDirFactory;
import de.pelsavia.framework.core.config.ConfigWebService;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.Calendar;

/**
 * Lädt die Android-Config neu, sobald das Intervall "config.expire" verstrichen ist,
 * und liefert die Properties aus dem Dateisystem.
 */
public class AppConfigHandler extends BasicClass {

    public FcmsProperties load(){
        boolean mustLoad = new AppConfigHandler().checkConfig();
        if(mustLoad){
            getLogger().debug("Hole Config...da die Zeit verstrichen war.");
            String response = getAndroidConfig();

            // The null check comes first, so saveConfig is only called with an actual response.
            if(response == null || !new AndroidConfigDirFactory().saveConfig(response)){
                getLogger().error("Konnte keine Config laden: response -> " + response);
            }
        }else{
            getLogger().debug("Noch keine Config laden...da die Zeit nicht verstrichen war");
        }
        return new AndroidConfigDirFactory().loadPropertiesFromFileSystem();
    }

    @Nullable
    public String getAndroidConfig() {
        String response = null;
        try {
            WebserviceResponse webserviceResponse = new ConfigWebService().getAndroidConfig();
            // Any exception here, including one from getData(), is logged and leaves response
            // null.
            response = webserviceResponse.getData().toString();
        } catch (Exception e) {
            getLogger().error(e);
        }
        return response;
    }

    public boolean checkConfig(){
        getLogger().debug("checkConfig");
        long lastStoreTime = new AndroidConfigDirFactory().getLastTime();
        boolean reloadConfig = false;

        // A last store time of 0 forces a reload without reading "config.expire" at all.
        if(lastStoreTime == 0){
            reloadConfig =  true;
        }else {
            /**
             * Wenn ein oder mehr Intervalle "verstrichen" sind, wird die Config neu geladen, ansonst nicht.
             * Der Intervall (in Minuten) ist definiert in FcmsProperties.getInstance().getInt("config.expire");
             */
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // The 1000L makes the product a long. Example: with config.expire = 30 the limit is 30
            // * 1000 * 60 = 1,800,000 ms, and the config reloads only when more than that has
            // passed. Exactly 1,800,000 ms does not trigger a reload.
            if (currentTime - lastStoreTime > (FcmsProperties.getInstance().getInt("config.expire") * 1000L * 60)) {
                reloadConfig = true;
            } else {
                reloadConfig = false;
            }
        }
        return reloadConfig;
    }
}
