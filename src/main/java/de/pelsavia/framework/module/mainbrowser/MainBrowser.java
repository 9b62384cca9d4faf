/*
 * Drives the activity's main web view and its pull-to-refresh layout as the browser view of the
 * navigation presenter. initUi looks both views up, installs the JavaScript bridge and default
 * settings, and must run first, because webView and pull stay null until then. loadContent turns
 * "url" requests into UrlLoader calls, or shows a one-time offline start dialog when there is no
 * connection. onEvent reacts to distributor events by posting web view and layout changes to the
 * main looper, and onRefresh reloads the page on a pull gesture. Scroll changes are handed on to
 * the presenter, which must be set through setPresenter before any arrive.
 */
package de.pelsavia.framework.module.mainbrowser;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.layout.MainWebChromeClient;
import de.pelsavia.framework.module.mainbrowser.layout.MainWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.utilities.MainBrowserJavaScriptInterface;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.navigation.presenter.browser.MainBrowserMenuPresenter;
import de.pelsavia.framework.module.navigation.view.browser.IMainBrowserView;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.device.Device;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.OfflineUserFeedback;
import de.pelsavia.framework.utility.web.JavaScriptInvoke;
import de.pelsavia.framework.utility.web.UrlLoader;
import de.pelsavia.webapp.fnp.R;

/**
 * Implementation of the MainBrowser as a view of the MVP-Pattern.
 *
 */
public class MainBrowser extends BasicClass implements SwipeRefreshLayout.OnRefreshListener, IMainBrowserView {
    // private variables
    private MainBrowserMenuPresenter presenter;
    /**
     * Activity whose layout holds both views; also supplies strings and the dialog context.
     */
    private Activity act = null;
    /**
     * Makes the offline start dialog appear at most once per instance; once it is set, later
     * loadContent calls go straight to URL loading even while offline.
     */
    private boolean offlineDialogShown = false;
    /**
     * The View-Handler of the SwipeRefreshLayout
     */
    private ViewGroup pull = null;

    /**
     * Stays null until initUi runs; several methods check for that and only log.
     */
    MainWebView webView = null;

    public MainBrowser(Activity act) {
        this.act = act;
    }


    /**
     * Initialization of the View
     */
    public void initUi() {
        // Get mainbrowser-webView
        webView = (MainWebView) act.findViewById(R.id.mainWebView);

        // Kept as a plain ViewGroup, so loadContent wires refresh handling only when it really is
        // a SwipeRefreshLayout.
        pull = ((ViewGroup) act.findViewById(R.id.webView_pull));

        // Pages reach the bridge under the name "Android"; the cast throws ClassCastException
        // unless act is a MainBrowserActivity.
        webView.addJavascriptInterface(new MainBrowserJavaScriptInterface((MainBrowserActivity) act, webView), "Android");

        BaseWebView.setDefaultSettings(webView.getSettings(), act);

        webView.setBrowserView(this);
    }

    /**
     * ToDo (alle Typen)
     * @param type
     * @param urlOfLoadContent
     * @return Wenn erfolgt, dann true, wenn nicht, dann false
     */
    public boolean loadContent(String type, String urlOfLoadContent) {
        boolean contentLoadSuccess = true;

        // The check is reversed: it is true when type is a substring of "url", so "url" and also
        // "ur" pass, while a type such as "page" loads nothing and returns false.
        if (!("url".contains(type))) {
            // additional types...
            contentLoadSuccess = false;
        } else {
            // 1. PullToRefresh
            // add listener to layout for swipeListener
            if (pull instanceof SwipeRefreshLayout) {
                // The listener and the swipe settings are applied again on every accepted load,
                // and each call replaces the previous listener.
                SwipeRefreshLayout swipe = ((SwipeRefreshLayout) pull);
                swipe.setOnRefreshListener(this);
                // Config Swipe-To-Refresh
                configureSwipe(swipe);
            }

            // Offline on the first call: the dialog is shown instead of loading, and the URL
            // requested in this call is dropped.
            if (!GlobalState.getInstance().isOnline() && !offlineDialogShown) {
                // The offlineCache flag picks the message and also what the confirm button does.
                String offlineMessage = getOfflineDialogMessage(
                        FcmsProperties.getInstance().getBool("offlineCache")
                );
                AlertDialog dialog = AlertDialogHandler.getSimpleAlertDialog(
                        act,
                        act.getString(R.string.app_start_offline_titel_dialog),
                        offlineMessage,
                        act.getString(R.string.app_start_apply_dialog),
                        (dialog1, which) -> {
                            dialog1.dismiss();

                            // Without an offline cache, confirming ends the process. With one, the
                            // configured epaper offline URL is loaded directly on the web view,
                            // bypassing UrlLoader.
                            if (!FcmsProperties.getInstance().getBool("offlineCache")) {
                                System.exit(0);
                            } else {
                                webView.loadUrl(FcmsProperties.getInstance().getString("offlineCache.urls.epaper"));
                            }
                        }
                );
                dialog.show();
                // Set right after showing, so the next call takes the loading branch.
                offlineDialogShown = true;
            } else {
                // 2. URL, or reload?
                if ("reload".equalsIgnoreCase(urlOfLoadContent)) {
                    // "reload" is matched case-insensitively. When offline, the user only gets
                    // feedback and the current page stays.
                    if (!GlobalState.getInstance().isOnline()) {
                        OfflineUserFeedback.show(webView.getContext());
                    } else {
                        UrlLoader urlLoader = new UrlLoader();
                        // Reloads by sending the current URL through UrlLoader again, unlike
                        // onRefresh, which calls webView.reload().
                        urlLoader.handleUrl(webView, webView.getUrl());
                    }
                } else {
                    // load the given url
                    UrlLoader urlLoader = new UrlLoader();
                    urlLoader.handleUrl(webView, urlOfLoadContent);
                }
            }
        }

        // False only for an unsupported type; still true when the offline dialog was shown and
        // nothing was loaded.
        return contentLoadSuccess;
    }

    private String getOfflineDialogMessage(boolean isEpaperApp) {
        // isEpaperApp is the offlineCache flag. When true, the "bibliothek_reg" placeholder in the
        // message is replaced by the library name string.
        return isEpaperApp ?
                StringUtilities.replaceStringPattern(
                        act.getString(R.string.message_offline_start_dialog),
                        "bibliothek_reg",
                        act.getString(R.string.final_name_bibliothek)
                ) :
                act.getString(R.string.message_offline_start_dialog_news_app);
    }

    /**
     * 1. Config Swipe-To-Refresh
     * <p/>
     * Enables Swipe-To-Refresh with its color scheme on smartphones if configured, otherwise disables it.
     * It can also be enabled or disabled later via events.
     *
     * @param swipe The pointer to the SwipeRefreshLayout
     */
    private void configureSwipe(SwipeRefreshLayout swipe) {
        getLogger().info("configureSwipe");
        // Enabled only when the device is a smartphone and mainbrowser.pullToRefresh is set; the
        // PullToRefreshEnable and PullToRefreshDisable events can change this later.
        if (Device.getInstance().isSmartphone() && FcmsProperties.getInstance().getBool("mainbrowser.pullToRefresh")) {

            swipe.setEnabled(true);

            // The spinner cycles through these four colours in order.
            swipe.setColorSchemeResources(
                    R.color.mainColor,
                    R.color.toolbar_background_color,
                    R.color.mainColor,
                    R.color.toolbar_background_color
            );
        } else {
            swipe.setEnabled(false);
        }
    }

    /**
     * onEvent of the Observer-Pattern
     *
     * @param event the triggered event
     */
    public void onEvent(IEventDistributor.Event event) {
        // Events that arrive before initUi are only logged.
        if (webView == null) { // secure: webView should not be null
            getLogger().debug("Es ist keine WebView innerhalb der MainBrowser-View vorhanden");
        } else {
            if (event == IEventDistributor.Event.OpenLocateSelector) {
                // Runs on the calling thread, unlike the other branches, which post their work to
                // the main looper.
                webView.loadUrl(JavaScriptInvoke.locate());
            } else {

                // PullToRefresh
                if (event == IEventDistributor.Event.PullToRefreshEnable) {
                    // enable pullToRefresh
                    if (pull != null) {
                        // Posted to the main looper so the event may come from any thread; the
                        // cast inside assumes pull is a SwipeRefreshLayout.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getLogger().debug("Enable Pull-To-Refresh");
                                ((SwipeRefreshLayout) pull).setEnabled(true);
                            }
                        });
                    }

                } else if (event == IEventDistributor.Event.PullToRefreshDisable) {
                    // disable pt refresh
                    if (pull != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getLogger().debug("Disable Pull-To-Refresh");
                                ((SwipeRefreshLayout) pull).setEnabled(false);
                            }
                        });
                    }
                } else if (event == IEventDistributor.Event.TriggerHtmlNavigation) {
                    // Unlike the pull-to-refresh branches, this one does not depend on pull.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(JavaScriptInvoke.triggerHtmlNavigation());
                        }
                    });
                } else if (event == IEventDistributor.Event.LocationPermissionGranted) {
                    getLogger().debug("LocationPermissionGranted");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A null chrome client means the pending geolocation callback is not
                            // triggered.
                            MainWebChromeClient wcc = webView.getMainWebChromeClient();

                            if (wcc != null) { // secure: is this the right internal browser
                                wcc.triggerGeolocationCallback();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Refresh-Methode of the SwipeToRefresh Listener
     */
    @Override
    public void onRefresh() {
        // The pull view is checked first, so a missing layout is reported even when the web view
        // also is missing.
        if (pull == null) {
            getLogger().panic("Es ist keine Pull-to-Refresh-View vorhanden");
        } else if (webView == null) { // secure that our webView is existing
            getLogger().debug("Es ist keine WebView innerhalb der MainBrowser-View vorhanden");
        } else {
            // do the reloading
            webView.reload();

            // hide the refresh indicator after 0,3sec
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                // Runs 300 ms after the reload starts, so the spinner is hidden by time and not
                // when the page finishes loading.
                public void run() {
                    ((SwipeRefreshLayout) pull).setRefreshing(false);
                }
            }, 300);
        }
    }

    /**
     * Returns true only when the web view exists and has history to go back to; otherwise nothing
     * happens and it returns false.
     */
    public boolean mainBrowserGoBack() {
        boolean jobDone = true;

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            jobDone = false;
        }

        return jobDone;
    }

    /**
     * Gets the internal WebChromeClient
     *
     * @return The WebChromeClient
     */
    public MainWebChromeClient getWebChromeClient() {
        // Null before initUi, and also whenever the web view itself has no main chrome client.
        return webView == null ? null : webView.getMainWebChromeClient();
    }

    @Override
    public void loadUrl(String url) {
        UrlLoader urlLoader = new UrlLoader();
        // Unlike loadContent, this skips the type check, the offline dialog and the reload
        // keyword.
        urlLoader.handleUrl(webView, url);
    }

    @Override
    public String getUrl() {
        // Requires initUi to have run, since webView is dereferenced without a check.
        return webView.getUrl();
    }

    @Override
    public void onScrollChanged(int currentTopDist, int oldTopDist) {
        // Requires setPresenter to have been called first; presenter has no null check.
        presenter.onScrollChanged(currentTopDist, oldTopDist);
    }

    @Override
    public void setPresenter(MainBrowserMenuPresenter presenter) {
        this.presenter = presenter;
    }

    public MainWebView getWebView() {
        return webView;
    }
}
