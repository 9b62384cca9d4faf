/*
 * Bridge methods that JavaScript in an FcmsBrowser page calls, plus helpers that send results back
 * to the page as javascript: URLs. WebView calls such as loadUrl, goBack and getUrl are posted to
 * the main looper, because bridge methods and web service callbacks can run on other threads. The
 * date picker needs three calls in order: initDatePicker shows a progress dialog and empties
 * timestampList, addDatePickerValues appends stamps, and openDatePicker hides the dialog and shows
 * the picker. Showing the automatic download icons chains two web service calls and returns a JSON
 * array of ids through showAutomaticDownloadIcons.
 */
package de.pelsavia.framework.utility.web;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.datepicker.DatePicker;
import de.pelsavia.framework.module.datepicker.DatePickerValues;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.module.push.autodownload.IAutoDownloadCallback;
import de.pelsavia.framework.module.tracking.oewa.OewaTracker;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class BaseJavascriptInterface extends BasicClass {

    /**
     * Target of every loadUrl and navigation call; its context is also cast to BaseActivity for
     * the progress dialog.
     */
    protected FcmsBrowser webView = null;
    /**
     * Date stamps collected between initDatePicker and openDatePicker, kept per bridge instance
     * across page calls.
     */
    private List<String> timestampList = new ArrayList<>();

    public BaseJavascriptInterface(FcmsBrowser webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void makeOEWACommit(String contentPath) {
        // A missing path only logs; no tracking event is sent.
        if (contentPath == null || contentPath.isEmpty()) {
            getLogger().panic("Tracking-Info war null oder leer");
            return;
        }
        getLogger().info("contentPath: " + contentPath);
        OewaTracker.getInstance().logEvent(contentPath);
    }

    @JavascriptInterface
    public void enableDebugLogs(boolean isDebug) {
        Logger.setLogState(isDebug);
    }

    @JavascriptInterface
    public void initDatePicker() {
        getLogger().debug("initDatePicker");
        // The cast fails if the browser's context is not a BaseActivity; the error is logged and
        // the list is still cleared below.
        try {
            ((BaseActivity) webView.getContext()).showProgressDialog();
        } catch (Exception e) {
            getLogger().error(e);
        }
        // Starts a new collection, so stamps from an earlier picker are not mixed into the next
        // one.
        timestampList.clear();
    }

    @JavascriptInterface
    public void addDatePickerValues(final String[] timestamps) {
        // A null array is rejected, and stamps added earlier stay in the list.
        if (timestamps == null) {
            getLogger().panic("Konnte der timestamp-Liste keine Elemente hinzufügen, da timestamps --> " + timestamps);
            return;
        }
        // Added on the page's thread, so openDatePicker, called next on it, sees every day.
        for (String stamp : timestamps) {
            timestampList.add(stamp);
        }
    }

    @JavascriptInterface
    public void openDatePicker(String start, String end) {
        getLogger().debug("openDatePicker ( " + start + ", " + end + " )");
        DatePickerValues values;
        try {
            ((BaseActivity) webView.getContext()).hideProgressDialog();
            // Copies the list into an array; openDatePicker does not clear it, so opening again
            // without initDatePicker reuses the same stamps.
            values = new DatePickerValues(start, end, timestampList.toArray(new String[timestampList.size()]));

        } catch (Exception e) {
            // Any exception from the cast or from building the values ends here with a toast, and
            // no picker is shown.
            SystemInterface.showToast(webView.getContext(), "Fehler beim Erstellen des Datepickers, bitte laden Sie die Seite neu und probieren es erneut.", Toast.LENGTH_SHORT);
            return;
        }

        new DatePicker().show(webView, values);
    }

    @JavascriptInterface
    public void triggerShowAutomaticDownloadIcons() {
        getLogger().debug("triggerShowAutomaticDownloadIcons");

        // The first call (getVersions) lists versions under "data"; its callback then calls
        // searchAndFetch with this device's registration id to get subscriptions. The ids of
        // versions that have a subscription go back to the page, and each early exit sends the
        // empty array "[]" so the page still gets a callback.
        new AutoDownloadWebService(new IAutoDownloadCallback() {
            @Override
            public void webServiceResponse(WebserviceResponse response) {
                // Shared with the inner callback, which fills it, so it must be final.
                final JSONArray result = new JSONArray();

                if (response == null || response.getData() == null) {
                    getLogger().error("Fehler beim Auswerten der wählbaren Ausgaben: response -> " + response + ", response.getData() -> " + (response == null ? null : response.getData()));
                    triggerJSContentenLoad(result.toString());
                    return;
                }
                Json json = new Json();
                Map response_ = json.decode(response.getData().toString());

                // The versions are read below by the keys "0", "1", … up to the map's size.
                final Map data_ = UtilsMap.getMap("data", response_);

                if (data_ == null) {
                    getLogger().debug("Kein Ergebnis bei listAll");
                    triggerJSContentenLoad(result.toString());
                    return;
                }

                new AutoDownloadWebService(new IAutoDownloadCallback() {
                    @Override
                    public void webServiceResponse(WebserviceResponse response) {
                        if (response == null || response.getData() == null) {
                            getLogger().debug("Kein Ergebnis bei searchAndFetch");
                        } else {
                            Map<String, Object> subscriptions = json.decode(response.getData().toString());
                            // Example: data_ with three entries reads keys "0", "1" and "2"; if
                            // only the version with id 15 has a subscription, result becomes [15].
                            for (int i = 0, n = data_.size(); i < n; i++) {
                                Map data = UtilsMap.getMap(String.valueOf(i), data_);
                                final Integer id = UtilsMap.getInt("id", data);
                                // The service built with a null callback is only used for the
                                // getAboId lookup; a non-null result counts as an active
                                // subscription.
                                final boolean isActive = new AutoDownloadWebService(null).getAboId(subscriptions, id) != null;

                                if (isActive) {
                                    result.put(id);
                                }
                            }
                        }

                        // Runs even when searchAndFetch returned nothing, so the page then gets
                        // "[]".
                        triggerJSContentenLoad(result.toString());
                    }
                }).searchAndFetch(new AutoDownloadHelper().getRegistrationId(webView.getContext()));
            }
        }).getVersions();

    }

    /**
     * The result is JSON array text inserted as the JavaScript argument, e.g. "[15]" becomes
     * showAutomaticDownloadIcons([15]); it is posted because loadUrl must run on the main thread.
     */
    private void triggerJSContentenLoad(final String result) {
        getLogger().debug("triggerJSContentenLoad");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(JavaScriptInvoke.showAutomaticDownloadIcons(result));
            }
        });
    }

    @JavascriptInterface
    public int getCookieCount() {
        // CookieCounter.get gives 1 when no value is stored yet.
        int value = new CookieCounter().get();
        return value;
    }

    @JavascriptInterface
    public void historyBack() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without history this does nothing.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
    }

    @JavascriptInterface
    public void loadCustomUrl(final String url) {
        getLogger().debug("loadCustomUrl ( " + url + " )");
        // With no browser nothing happens and no toast is shown.
        if (webView != null) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (url == null || url.isEmpty()) {
                        showCustomUrl(webView.getContext(), "URL-Fehler! Bitte neue Url eingeben.");
                        return;
                    }

                    String urlToLoad = FcmsUri.ensureSchema(url, "http://");
                    showCustomUrl(webView.getContext(), "Es wird folgende Url geladen: " + urlToLoad);
                    webView.loadUrl(urlToLoad);
                }
            });

        }
    }

    private void showCustomUrl(final Context context, final String message) {
        SystemInterface.showToast(context, message, Toast.LENGTH_SHORT);
    }

    @JavascriptInterface
    public void getUserAgent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(JavaScriptInvoke.logUserAgent(UserAgent.getInstance().getUserAgent()));
            }
        });
    }

    /**
     * Returns nothing to the caller; the cookie string reaches the page only as console.log
     * output, and only when isCurrentPageHost accepts the domain. An empty domain falls back to
     * the base domain.
     */
    @JavascriptInterface
    public void getCookie(final String domain) {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (domain == null || domain.isEmpty()) {
                if (!isCurrentPageHost(BaseClass.getInstance().getBaseDomainWithScheme())) {
                    return;
                }
                webView.loadUrl(JavaScriptInvoke.logCookie(CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme())));
                return;
            }

            // The scheme is needed so Uri.parse finds a host; a bare "a.b" parses with a null host
            // and would be rejected.
            if (!isCurrentPageHost(FcmsUri.ensureSchema(domain, "http://"))) {
                return;
            }
            webView.loadUrl(JavaScriptInvoke.logCookie(CookieManager.getInstance().getCookie(FcmsUri.ensureSchema(domain, "http://"))));
        });
    }

    /**
     * False when either url is null or has no host. Example: host b.c with a page on a.b.c gives
     * true; host a.b.c with a page on b.c gives false.
     */
    private boolean isCurrentPageHost(String url) {
        String pageUrl = webView.getUrl();
        if (url == null || pageUrl == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String pageHost = Uri.parse(pageUrl).getHost();
        // The page's own host or one of its subdomains, such as the in-app domains.
        return host != null && pageHost != null
                && (host.equalsIgnoreCase(pageHost) || pageHost.toLowerCase().endsWith("." + host.toLowerCase()));
    }

}
