/*
 * Decides where a URL requested from a web view should open. inspect turns an empty or
 * root-relative URL into an absolute one, then handleUrl checks the cases in a fixed order:
 * fcmsapp scheme URLs start native screens or an in-app purchase; inside the external browser
 * every URL loads in place; URLs outside the base domain go to the external browser; the base URL
 * goes to the main browser; epa pages go to their own activity; anything else goes to the overview
 * activity. Which activity opens depends on the class of the web view's context, and because
 * OverviewPageBrowserActivity extends MainBrowserActivity, the overview check must come first
 * wherever both appear.
 */
package de.pelsavia.framework.module.mainbrowser;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.widget.Toast;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.billing.Service;
import de.pelsavia.framework.module.externalbrowser.ExternalBrowserActivity;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ResultCode;
import de.pelsavia.framework.utility.SystemInterface;

import java.util.HashMap;
import java.util.Map;

public class UrlRouter extends BasicClass {

    public UrlRouter() {
    }


    /**
     * Logs a panic and does nothing when the url or the web view is null.
     */
    public void inspect(@Nullable String url, @Nullable WebView webView) {

        if (url != null && webView != null) {
            // The base URL for a root-relative path is built here on every call, although parseUrl
            // only uses it when the url starts with "/".
            Uri parsedUri = parseUrl(url, BaseClass.getInstance().getBaseDomainWithScheme(), BaseClass.getInstance().buildBaseUrl(url));

            if (parsedUri != null) {
                handleUrl(parsedUri, webView);

            } else {
                // parsedUri is only null when Uri.parse threw inside getUri.
                getLogger().panic("Fehler beim Inspizieren der Url: parsedUri -> " + parsedUri);
            }

        } else {
            getLogger().panic("Fehler beim Inspizieren der Url: url -> " + url + ", webView -> " + webView);
        }


    }

    private void handleUrl(@NonNull Uri parsedUri, @NonNull WebView webView) {
        getLogger().debug("handleUrl ( " + parsedUri + ", " + webView + " )");

        // fcmsapp URLs are checked first because they have a scheme and are not on the base
        // domain, so the external-URL check below would otherwise send them to the external
        // browser.
        if (checkFcmsAppUrl(parsedUri)) {
            getLogger().debug("Es handelt sich um eine fcmsapp-Url, daher wird ein native Aktion ausgelöst.");
            handleFcmsAppUrl(parsedUri, webView.getContext());
        } else if (webView.getContext() instanceof ExternalBrowserActivity) {
            // Im externen Browser werden alle Links egal welcher Art dort geöffnet.
            webView.loadUrl(parsedUri.toString());
        } else if (handleAbsoluteExternalUrl(parsedUri, webView)) {
            getLogger().debug("Es handelt sich um eine externe Url, also lade Sie im externen Browser");
        } else if (handleBaseDomainUrl(parsedUri, webView)) {
            getLogger().debug("Es handelt sich um die Base-Url, also lade Sie im MainBrowserActivity");
        } else if (isEpaPage(parsedUri.toString())) {
            getLogger().debug("Es handelt sich um eine epa-Seite, lade sie in der EpaPageBrowserActivity");
            if (webView.getContext() instanceof EpaPageBrowserActiviy) {
                webView.loadUrl(parsedUri.toString());
            } else {
                webView.stopLoading();
                Map<String, String> data = new HashMap<>();
                data.put("url", parsedUri.toString());
                BaseActivity.startActivity(webView.getContext(), ResultCode.getInstance().getResultCode((Activity) webView.getContext()), ResultCode.EPA_ACTIVITY, data);
            }
        } else {
            getLogger().debug("Es handelt sich nicht um die Startseite, also lade Sie in der OverviewBrowserActivity");
            handleOverViewPageUrl(parsedUri, webView);
        }


    }

    /**
     * The pattern must match the whole string, so it has to end in digits: a URL ending in
     * "epa12,34" matches, while one ending in "epa12,34.html" does not.
     */
    private boolean isEpaPage(@NonNull String parsedUri) {

        return parsedUri.toString().matches(".+epa[0-9]+,[0-9]+");
    }

    private boolean checkFcmsAppUrl(@NonNull Uri uri) {
        return uri.toString().startsWith("fcmsapp://");
    }

    private void handleFcmsAppUrl(Uri uri, Context context) {
        Map<String, String> data = new HashMap<>();

        // Image gallery
        if ("gallery".equals(uri.getHost()) || "articlepictures".equals(uri.getHost())) {
            data.put("galleryType", uri.getHost());
            data.put("galleryBaseData", uri.getPath());
            BaseActivity.startActivity(context, ResultCode.getInstance().getResultCode((Activity) context), ResultCode.GALLERY_ACTIVITY, data);
        } else if ("settings".equalsIgnoreCase(uri.getHost())) {
            BaseActivity.startActivity(context, ResultCode.getInstance().getResultCode((Activity) context), ResultCode.PUSHSERVICE_ACTIVITY, data);
        } else if(isPaymentApi(uri)){
            triggerPayment(uri, context);
        } else {
            getLogger().panic("Die Url mit dem fcmsapp-Schema: " + uri + " konnte nicht zugeordnet werden.");
        }
    }

    private void triggerPayment(Uri uri, Context context) {
        getLogger().error("triggerPayment: " + uri.toString());
        // A purchase needs a BaseActivity to hold the callback data, so any other context only
        // gets an error toast.
        if(!(context instanceof BaseActivity)){
            SystemInterface.showToast(context, "Fehler Anlegen eines Kaufprozesses.", Toast.LENGTH_LONG);
        } else {
            BaseActivity act = (BaseActivity) context;
            String itemType = Service.getItemType(uri.getQueryParameter("type"));
            // Service.getItemType maps the "type" query parameter; a null result stops the
            // purchase with a log entry and a toast.
            if(itemType == null) {
                getLogger().panic("Konnte keinen Kauf starten, da kein Typ angegeben war, mit der Uri: " + uri);
                SystemInterface.showToast(context, "Fehler Anlegen eines Kaufprozesses.", Toast.LENGTH_LONG);
            } else {
                // The callback URL and item type are stored on the activity before the purchase
                // starts, so they are already in place for the purchase result.
                act.getInAppCallbackData().setCallbackUrl(uri.getQueryParameter("callbackUrl")).setItemType(itemType);
                Service.initPurchase(uri.getQueryParameter("appStoreId"),
                        uri.getQueryParameter("orderId"),
                        itemType,
                        uri.getQueryParameter("callbackUrl"),
                        act);
            }
        }
    }

    private boolean isPaymentApi(Uri uri) {
        String host = uri.getHost();
        // A URL with no host is never treated as a payment request.
        return (host == null) ? false : "google.play".equalsIgnoreCase(host);
    }

    /**
     * The overview activity loads the URL itself, the main browser opens a new overview activity
     * with it, and any other context loads it in place.
     */
    private void handleOverViewPageUrl(Uri parsedUri, WebView webView) {
        // Es handelt sich nicht um die Startseite, also lade Sie in der OverviewBrowserActivity
        if (webView.getContext() instanceof OverviewPageBrowserActivity) {
            webView.loadUrl(parsedUri.toString());
        } else if (webView.getContext() instanceof MainBrowserActivity) {
            Map<String, String> data = new HashMap<>();
            data.put("url", parsedUri.toString());
            BaseActivity.startActivity(webView.getContext(), ResultCode.getInstance().getResultCode((Activity) webView.getContext()), ResultCode.OVERVIEW_ACTIVITY, data);

        } else {
            // keine Bedingung erfüllt, also navigiere dort hin
            webView.loadUrl(parsedUri.toString());
        }
    }

    private boolean handleBaseDomainUrl(@NonNull Uri parsedUri, @NonNull WebView webView) {

        boolean handled = true;

        // The URL counts as the base URL if it equals the base domain with scheme exactly, or,
        // only when the altStartingUrl property is on, if it equals the home URL.
        if (parsedUri.toString().equals(BaseClass.getInstance().getBaseDomainWithScheme()) || isAltStartingUrlMatching(parsedUri.toString(), BaseClass.getInstance().getHomeUrl(), FcmsProperties.getInstance().getBool("altStartingUrl"))) {

            // From the overview page the main browser is started with the URL and the overview
            // activity finishes. A context that is neither activity still returns true, so the URL
            // is taken as handled without anything being loaded.
            if (webView.getContext() instanceof OverviewPageBrowserActivity) {
                Map<String, String> data = new HashMap<>();
                data.put("url", parsedUri.toString());
                Activity activity = (Activity) webView.getContext();
                BaseActivity.startActivity(webView.getContext(), ResultCode.getInstance().getResultCode(activity), ResultCode.MAINBROWSER_ACTIVITY, data);
                activity.finish();
            } else if (webView.getContext() instanceof MainBrowserActivity) {
                webView.loadUrl(parsedUri.toString());
            }


        } else {
            // Url ist nicht die Basis-Url
            handled = false;
        }
        return handled;
    }

    private boolean isAltStartingUrlMatching(String webViewUrl, String homeUrl, boolean isAltStartingUrlFeatureOn) {

        if (isAltStartingUrlFeatureOn) {
            return webViewUrl.equals(homeUrl);
        } else {
            return false;
        }

    }

    /**
     * An empty url means the base domain, and a url starting with "/" uses the base URL built from
     * it; any other url is parsed as given.
     */
    private Uri parseUrl(@NonNull String url, String baseDomainWithScheme, String buildBaseUrl) {
        Uri parsedUri;
        // prüfen ob die url leer oder relativ ist.
        if (url.isEmpty()) {
            parsedUri = getUri(baseDomainWithScheme);
        } else if (url.startsWith("/")) {
            parsedUri = getUri(buildBaseUrl);
        } else {
            parsedUri = getUri(url);
        }
        return parsedUri;
    }

    /**
     * Returns null instead of throwing if parsing fails, which inspect then logs.
     */
    private Uri getUri(@NonNull String url) {
        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            getLogger().error(e);
        }
        return uri;
    }

    private boolean handleAbsoluteExternalUrl(@NonNull Uri uri, @NonNull WebView webView) {
        boolean handled = false;
        // A URL with no scheme is relative, so it is never treated as external here.
        if (uri.getScheme() != null) {
            String urlWithoutScheme = uri.toString().replace(uri.getScheme() + "://", "");
            // check whether this is an external url
            if (!isBaseDomainPrefix(uri, urlWithoutScheme)) {

                if (webView.getContext() instanceof ExternalBrowserActivity) {
                    webView.loadUrl(uri.toString());
                } else {
                    Map<String, String> data = new HashMap<>();
                    data.put("url", uri.toString());
                    // A context that is not an Activity has no result code to look up, so
                    // MAINBROWSER_ACTIVITY is used as the request code.
                    if (webView.getContext() instanceof Activity) {
                        BaseActivity.startActivity(webView.getContext(), ResultCode.getInstance().getResultCode((Activity) webView.getContext()), ResultCode.EXTERNALBROWSER_ACTIVITY, data);
                    } else {
                        BaseActivity.startActivity(webView.getContext(), ResultCode.MAINBROWSER_ACTIVITY, ResultCode.EXTERNALBROWSER_ACTIVITY, data);
                    }
                }
                handled = true;

            }
        }
        return handled;
    }

    private boolean isBaseDomainPrefix(@NonNull Uri uri, @NonNull String urlWithoutScheme) {
        String baseDomain = BaseClass.getInstance().getBaseDomain();
        if (uri.getUserInfo() != null || !urlWithoutScheme.startsWith(baseDomain)) {
            return false;
        }
        // A base domain ending in "/" is already cut off at a path boundary, and a URL equal to
        // the base domain is a match.
        if (baseDomain.endsWith("/") || urlWithoutScheme.length() == baseDomain.length()) {
            return true;
        }
        // The character after the base domain must end the host part: with base domain
        // "site.test", "site.test/sport", "site.test?q" and "site.test:8080" match, but
        // "site.test.other" does not.
        return "/?#:".indexOf(urlWithoutScheme.charAt(baseDomain.length())) >= 0;
    }


}
