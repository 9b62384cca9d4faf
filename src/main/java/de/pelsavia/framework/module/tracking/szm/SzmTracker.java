/*
 * Wraps the INFOnline IOLSession for SZM measurement. start opens a session only when the stored
 * consent allows it, and then marks the tracker as initialised. logNativeEvent and
 * requestMultiIdentifier act only when that flag is set, a context is stored and consent is still
 * given. terminate only lowers the flag, so start can open tracking again with the kept context.
 */
package de.pelsavia.framework.module.tracking.szm;

import android.content.Context;
import android.webkit.WebView;

import de.pelsavia.framework.module.tracking.core.BaseTracker;
import de.pelsavia.framework.utility.web.JavaScriptInvoke;
import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;

public class SzmTracker extends BaseTracker {

    private static SzmTracker instance = null;
    /**
     * Set only after IOLSession has been initialised and is read by both tracking entry points;
     * terminate resets it.
     */
    private boolean isInit = false;

    private SzmTracker() {

    }

    public static SzmTracker getInstance() {
        if (instance == null) {
            instance = new SzmTracker();
        }
        return instance;
    }

    public void start() {
        initIOLSession();
    }


    private void initIOLSession() {
        if (SzmDataPrivacyDialog.userAllowsTracking()) {
            // Uses whatever context initTracker stored; start is therefore expected to follow
            // initTracker.
            IOLSession.initIOLSession(context, "OfferIdentifier", true);
            isInit = true;
            IOLSession.startSession();
        }
    }


    /**
     * Stops tracking; the context stays, so that start can take it up again.
     */
    @Override
    public void terminate() {
        // Because logNativeEvent and requestMultiIdentifier check this flag, both do nothing until
        // start succeeds again.
        isInit = false;
    }


    @Override
    public void logNativeEvent(BaseTracker.NativeEvent ev, String url, Object obj) {
        // Both gates are needed, since consent can be withdrawn through the dialog without this
        // tracker being told.
        if (isInit && isEnabledAndAllowed()) {
            if (BaseTracker.NativeEvent.GalleryViewAppeared == ev) {
                // obj is passed on to the library only when it is a String, otherwise null takes
                // its place.
                if (obj instanceof String) {
                    IOLSession.logEvent(IOLEventType.ViewAppeared, url, (String) obj);
                } else {
                    IOLSession.logEvent(IOLEventType.ViewAppeared, url, null);
                }
            }
            // Runs for every event that passes the gates, including types not logged above, and
            // flushes everything queued so far.
            sendData();
        }
    }

    private void sendData() {
        IOLSession.sendLoggedEvents();
        getLogger().info("Datenübermittlung gestartet.");
    }


    /**
     * Returns false in every case; a null argument only adds a panic log entry.
     */
    public boolean checkWhetherNecessaryToIntervent(Context act) {
        getLogger().debug("checkWhetherNecessaryToIntervent");
        if (act == null) {
            getLogger().panic("Fehler bei Prüfung von Google Play Services.");
        }
        return false;
    }


    public void requestMultiIdentifier(final WebView view) {
        try {
            if (view == null) {
                getLogger().panic("Kein Aufruf von SZM-requestMultiIdentifier, da view -> " + view);
            } else {
                if (isEnabledAndAllowed()) {
                    if (!isInit) {
                        getLogger().error("SZM war noch nicht initialisiert, aber ein Tracking-Request soll bereits abgesetzt werden. WebView-Url -> " + view.getUrl());
                    } else {
                        // The identifier arrives asynchronously and is injected into the page as a
                        // JavaScript URL built by JavaScriptInvoke.
                        IOLSession.requestMultiIdentifier(new IOLSession.MultiIdentifierCallback() {
                            @Override
                            public void onMultiIdentifier(final String multiIdentifier) {
                                // Der Callback kommt nicht zwingend auf dem UI-Thread an
                                view.post(() -> {
                                    getLogger().debug("SZM - MultiIdentifierCallback aufgerufen");
                                    view.loadUrl(JavaScriptInvoke.identifierCallForSzmTracker(multiIdentifier));
                                    getLogger().debug("SZM - Javascript wird ausgeführt");
                                });
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            getLogger().error(e);
        }
    }


    /**
     * The context is non-null only after initTracker ran with isTrackerUsed true.
     */
    private boolean isEnabledAndAllowed() {
        return context != null && SzmDataPrivacyDialog.userAllowsTracking();
    }
}
