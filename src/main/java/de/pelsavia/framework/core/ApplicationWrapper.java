/*
 * Android Application subclass that sets up app-wide services once in onCreate, in a fixed order.
 * It installs a crash handler and activity lifecycle tracking, shared preferences, BaseClass URLs,
 * the HTTP user agent, a default cookie handler, the connection status, stored properties, volume
 * control and trackers. It keeps the application context in a static field, exposed through get(),
 * and holds the cookie manager and the in-app domain list for other components. Further setup
 * steps (broadcast receiver, bookmark sync, session refresher, in-app domains) are public and are
 * started by callers after onCreate.
 */
package de.pelsavia.framework.core;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;

import de.pelsavia.framework.core.analytics.FcmsStetho;
import de.pelsavia.framework.core.config.AndroidConfigDirFactory;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.bookmark.BookmarkSyncer;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.module.push.epaperupdate.CurrentEpaper;
import de.pelsavia.framework.module.push.utils.GcmBroadcastReceiver;
import de.pelsavia.framework.module.push.utils.PushServicesHelper;
import de.pelsavia.framework.module.session.FcmsCookieManager;
import de.pelsavia.framework.module.session.SessionRunnable;
import de.pelsavia.framework.module.tracking.core.TrackerManager;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BroadCastReceiverConfigurator;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.ThreadFactory;
import de.pelsavia.framework.utility.device.VolumeController;
import de.pelsavia.framework.utility.web.InAppDomains;
import de.pelsavia.framework.utility.web.NetworkHandler;
import de.pelsavia.framework.utility.web.UserAgent;
import de.pelsavia.webapp.fnp.R;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Diese Klasse wird vom Android System verwaltet.
 *
 */
public class ApplicationWrapper extends Application {

    private static Context self = null;
    private FcmsCookieManager manager = null;
    private InAppDomains inAppDomains = new InAppDomains();
    private Thread refresherThread = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned at the very start, so the static get() can return the context to code that runs
        // during the init steps below.
        this.self = this;
        // The log state is set before initAnalyticTools, whose Crashlytics path already logs.
        Logger.setLogState(new BuildInfo().isDebug(this));
        initAnalyticTools();

        getLogger().debug("onCreate");

        //Setze Exception Handler
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is handed to UncaughtException rather than dropped.
        Thread.setDefaultUncaughtExceptionHandler(
                new UncaughtException(oldHandler)
        );

        // This handler casts the application to ApplicationWrapper and calls getManager().sync()
        // once every started activity has stopped. It therefore depends on initCookieManager
        // having run later in this method.
        ActivityLifeCycleHandler handler = new ActivityLifeCycleHandler();
        registerActivityLifecycleCallbacks(handler);

        SharedPrefsController.init(getApplicationContext());

        //init the BaseClass - some URLS
        BaseClass.init(
                getApplicationContext(),
                getResources().getString(R.string.url_smartphone),
                getResources().getString(R.string.url_tablet),
                getResources().getString(R.string.alternative_smartphone_url),
                getResources().getString(R.string.alternative_tablet_url),
                getResources().getString(R.string.url_main),
                new BuildInfo().getVersionCode(this)
        );

        // "http.agent" is the standard Java property that HttpURLConnection uses as its User-Agent
        // header.
        System.setProperty("http.agent", UserAgent.getInstance().getUserAgent());
        // The FcmsCookieManager becomes the JVM-wide CookieHandler, so java.net connections store
        // and send cookies through it with ACCEPT_ALL.
        initCookieManager();
        GlobalState.getInstance().setConnectionStatus(NetworkHandler.isOnline(this));
        clearCurrentEpaper();
        AndroidConfigDirFactory acdf = new AndroidConfigDirFactory();
        // The returned properties are discarded here; only the load itself is needed at startup.
        acdf.loadPropertiesFromFileSystem();
        initVolumeController();
        initTrackers();
    }


    private void initAnalyticTools() {
        // Release builds get Crashlytics and debug builds get Stetho. Web content debugging is
        // enabled in both cases.
        if (!new BuildInfo().isDebug(this)) {
            initCrashlytics();
        } else {
            new FcmsStetho().init(this);
        }
        FcmsBrowser.enableWebContentDebugging();
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context get() {
        return self;
    }

    private void initVolumeController() {
        AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        VolumeController.getInstance().setAudioManager(mgr);
    }

    private void initCookieManager() {
        getLogger().debug("initCookieManager");
        manager = new FcmsCookieManager(
                CookieManager.getInstance(),
                CookieSyncManager.createInstance(getApplicationContext()),
                null,
                CookiePolicy.ACCEPT_ALL
        );

        CookieHandler.setDefault(manager);
    }

    private void initCrashlytics(){
        getLogger().debug("initCrashlytics");
        if(!new BuildInfo().isDebug(this)) {
            getLogger().debug("Es ist ein Release-Build - starte Crashlytics");
            Fabric.with(this, new Crashlytics());
        }else{
            getLogger().debug("Es ist ein Debug-Build - kein Crashlytics");
        }
    }

    private void initTrackers(){
        TrackerManager.initTrackers(this);
    }


    /**
     * Initiert den BroadcastReceiver
     */
    public void initBroadCastReceiver() {
        BroadCastReceiverConfigurator configurator = new BroadCastReceiverConfigurator();

        // The array order is push services enabled, then the "autodownload" property; both are
        // passed with GcmBroadcastReceiver to the configurator.
        configurator.setStateOfBroadCastReceiver(
                new Boolean[]{
                        new PushServicesHelper().arePushServicesEnabled(),
                        FcmsProperties.getInstance().getBool("autodownload")
                }, this, GcmBroadcastReceiver.class);

    }

    public void initBookmarkDb(){
        BookmarkSyncer bookmarkSyncer = new BookmarkSyncer();
        bookmarkSyncer.startContinuallySync(getApplicationContext());
    }

    public void setHomeUrl(){
        BaseClass.getInstance().setHomeUrl();
    }

    private void clearCurrentEpaper(){
        CurrentEpaper curEpaper = new CurrentEpaper();
        curEpaper.clear();
    }

    private Logger getLogger(){
        return Logger.getLogger(ApplicationWrapper.class);
    }

    /**
     * Null until onCreate has called initCookieManager.
     */
    public FcmsCookieManager getManager() {
        return manager;
    }

    public void startSessionRefresher(){
        getLogger().debug("startSessionRefresher");
        // Only the first call creates and starts a thread; the field is never cleared, so later
        // calls do nothing.
        if(refresherThread == null){
            refresherThread = new ThreadFactory().get(new SessionRunnable());
            refresherThread.start();
        }
    }

    public void initInAppDomains(){
        boolean uncompleted = true;
        int count = 0;
        String domain;
        List<String> domainContainer = new ArrayList<>();
        // Reads consecutive keys "inAppDomains.0", "inAppDomains.1", and so on, and stops at the
        // first value that is null or the literal string "null". Example: if keys 0 and 1 are set
        // and 2 is missing, two domains are collected. If key 1 is missing, key 2 is never read.
        while(uncompleted){
            domain = FcmsProperties.getInstance().getString("inAppDomains." + count);
            if(domain != null && !"null".equals(domain)) {
               domainContainer.add(domain);
               count++;
            }else{
                uncompleted = false;
            }
        }

        // An empty result leaves any domains already set on inAppDomains unchanged.
        if(domainContainer.isEmpty()){
            getLogger().info("Es gab keine InAppDomains");
        }else{
            inAppDomains.setDomains(domainContainer);
        }
    }

    /**
     * The field is initialised at construction and only reassigned nowhere, so this never returns
     * null.
     */
    @NonNull
    public InAppDomains getInAppDomains(){
        return inAppDomains;
    }

}
