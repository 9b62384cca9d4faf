package de.pelsavia.framework.module.mainbrowser;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.offlinecache.OfflineCacheQueue;
import de.pelsavia.framework.module.mainbrowser.offlinecache.OfflineCacheUrl;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.web.FcmsUri;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainBrowserOfflineCache extends BasicClass {

    private ICallback callback;

    public static boolean isOfflineCaching = false;

    /**
     * Tells if the offlineNewsPaperCache has to be updated
     *
     * @return true if the content really is outdated
     */
    public boolean shouldDoCaching() {
        boolean caching = false;

        // Fast reject
        if (!GlobalState.getInstance().isOnline()) {
            getLogger().debug("OfflineCache nicht möglich, weil wir offline sind");
        } else if (!FcmsProperties.getInstance().getBool("offlineCache") || FcmsProperties.getInstance().getInt("offlineCache.expire") == null) {
            getLogger().debug("Kein OfflineCache durchführen, da kein Caching gewollt oder kein expire vorhanden.");
        } else {
            // get Timeystuff
            Date lastChached = this.lastCacheDate();
            if (lastChached == null) {
                // Not cached yet, so cache now
                getLogger().debug("Es gab noch keinen OfflineCache, daher Caching durchführen.");
                caching = true;
            } else {
                // get dateAndTimeonDevice
                Date currentDate = new Date();

                // compare lastCacheDate + ...expire with currentDevice-Date.
                if (currentDate.getTime() - lastChached.getTime() >
                        ((FcmsProperties.getInstance().getInt("offlineCache.expire")) * 1000L * 60)) {
                    // lastChached long ago => Do caching
                    getLogger().debug("Caching-Expire vorbei, daher Caching starten.");
                    caching = true;
                }
            }
        }

        return caching;
    }

    /**
     * Starts the offline caching of the configured epaper urls, if caching is due.
     *
     * @param notifier notifier to get a response after caching
     */
    public void doOfflineCaching(Activity act, FcmsBrowser cacheWebView, ICallback notifier) {
        getLogger().debug("doOfflineCaching");
        this.callback = notifier;
        if (!this.shouldDoCaching()) {
            getLogger().debug("Kein OfflineCache durchführen");
            triggerCallback();
        } else if (act == null || cacheWebView == null) {
            getLogger().panic("Konnte kein Offline-Caching triggern: act -> " + act + ", cacheWebView -> " + cacheWebView);
            triggerCallback();
        } else if (!FcmsProperties.getInstance().getBool("offlineCache")) {
            getLogger().info("Kein Offline-Cache gewollt");
            triggerCallback();
        } else {
            // Prepare caching-Dir
            prepareHtmlCachingDir(act);

            // go for logic of caching the urls
            isOfflineCaching = true;
            new OfflineCacheQueue().start(
                    act,
                    cacheWebView,
                    MainBrowserOfflineCache.getCacheUrls("epaper", "epaperAdvertisement"),
                    notifier
            );
        }
    }

    private void triggerCallback() {
        if (callback != null) {
            callback.notify(null);
        }
    }

    /**
     * Builds an ArrayList out of the given Urls
     *
     * @param products the products for the configurable url get the Url from
     */
    public static List<String> getCacheUrls(String... products) {
        List<String> urls = new ArrayList<>();

        // If we have no urls for caching return an empty ArrayList early
        if (products == null || products.length == 0) {
            Logger.getLogger(MainBrowserOfflineCache.class).error("Es gabe keine Produkte, die OfflineCaching wollen: products -> " + products);
        } else {
            for (String product : products) {
                String url = FcmsProperties.getInstance().getString("offlineCache.urls." + product);
                if (!"null".equalsIgnoreCase(url)) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /**
     * Returns a date when the offline Caching was executed
     *
     * @return date of last bib offline caching or null of none was done
     */
    private Date lastCacheDate() {
        // När senaste caching var?
        Date date;
        String lastCache = SharedPrefsController.getInstance().readValue(
                SharedPrefsController.GlobalePrefs.BIB_OFFLINE_CACHING
        );
        if (lastCache == null) {
            date = null;
        } else {
            date = new Date(Long.parseLong(lastCache));
        }
        return date;
    }

    /**
     * Prepares the html caching directory for the offline Caching
     *
     * @param context App context
     */
    private void prepareHtmlCachingDir(Context context) {
        File htmlDir = getHtmlDir(context);
        htmlDir.mkdirs();
    }

    /**
     * The File representing the html caching dir
     *
     * @param context App context
     * @return File representing the html caching dir
     */
    public static File getHtmlDir(Context context) {
        return new File(
                getHtmlDirPath(context)
        );
    }

    /**
     * The html caching dir
     *
     * @param context App context
     * @return Path to the html caching dir
     */
    public static String getHtmlDirPath(Context context) {
        return FcmsUri.ensureTrailingSlash(
                FcmsUri.ensureLeadingSlash(
                        new File(getFilesDir(context) + "/html/").getAbsolutePath()
                )
        );
    }

    /**
     * Path of the files dir
     *
     * @param context App context
     * @return Files dir
     */
    private static String getFilesDir(Context context) {
        return context == null ? "" : FcmsUri.ensureTrailingSlash(
                FcmsUri.ensureLeadingSlash(
                        context.getFilesDir().getAbsolutePath()
                )
        );
    }

    /**
     * Build the local index path for the offline caching
     *
     * @return Path to the current index file or null when it can't be build
     */
    public static File getIndexFile(Context context, String originalUrl) {
        File file = null;
        try {
            if (originalUrl != null && !originalUrl.isEmpty()) {
                List<String> cacheUrls = MainBrowserOfflineCache.getCacheUrls("epaper", "epaperAdvertisement");
                Uri uri = Uri.parse(originalUrl);
                String urlPath = uri.getPath();
                String path = "";
                for (String configuredUrl : cacheUrls) {
                    if (configuredUrl.contains(urlPath)
                            || configuredUrl.replace("/", "_").contains(urlPath)) {
                        path = new OfflineCacheUrl().getIndexFile(configuredUrl);
                        break;
                    }
                }
                if ("".equalsIgnoreCase(path)) {
                    Logger.getLogger(MainBrowserOfflineCache.class).debug(
                            "Es hat auf keinen Pfad gematcht, daher laden wir Meine Ausgaben"
                    );
                    path = new OfflineCacheUrl().getIndexFile(
                            FcmsProperties.getInstance().getString("offlineCache.urls.epaper")
                    );
                }

                file = new File(getHtmlDirPath(context) + path);
            }
        } catch (Exception ex) {
            Logger.getLogger(MainBrowserOfflineCache.class).error(ex);
        }
        return file;
    }

    /**
     * Same as getIndexFile.getAbsolutePath(), but with some handling tweaks
     * in case the index.html could not be determined.
     *
     * @param context
     * @param originalUrl the url to derive the index.html from
     * @return Path to the index file with a leading slash, or null if it could not be built
     */
    public static String getIndexFilePath(Context context, String originalUrl) {
        String indexFilePath;
        File indexFile = getIndexFile(context, originalUrl);
        if (indexFile == null) {
            Logger.getLogger(MainBrowserOfflineCache.class).error(
                    "Keine index.html-Url baubar für die Ausgangs-Url: " + originalUrl
            );
            indexFilePath = null;
        } else {
            indexFilePath = FcmsUri.ensureLeadingSlash(indexFile.getAbsolutePath());
        }
        return indexFilePath;
    }

    /**
     * Returns the part of the url's file (path and query) after the last slash.
     * Urls that can't be parsed result in an empty String.
     *
     * @param url the url to take the last segment from
     * @return the last segment or an empty String
     */
    public static String encodePath(String url) {
        String result;
        if (url == null || url.isEmpty()) {
            result = "";
        } else {
            URL urlToLoad;
            try {
                urlToLoad = new URL(url);
            } catch (MalformedURLException e) {
                Logger.getLogger(MainBrowserOfflineCache.class).error(e);
                return "";
            }
            String tmp = urlToLoad.getFile();
            if (tmp == null || tmp.isEmpty()) {
                result = "";
            } else {
                result = tmp.substring(tmp.lastIndexOf("/") + 1, tmp.length());
            }
        }
        return result;
    }
}
