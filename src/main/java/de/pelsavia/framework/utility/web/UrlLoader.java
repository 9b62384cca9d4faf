/*
 * Decides how a URL requested from a WebView is loaded, and returns whether that handling
 * succeeded. handleUrl checks its input in a fixed order: null input, file URLs, about:blank, the
 * offline state, and then the scheme or host of the parsed URI. Depending on that check, it loads
 * the URL in the same WebView, hands it to the external browser or an extern WebView, or starts a
 * share, purchase, clipboard, mail or dial action. URLs that match none of these go to UrlRouter.
 * Each private handler serves exactly one branch.
 */
package de.pelsavia.framework.utility.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import de.pelsavia.framework.core.ApplicationWrapper;
import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.billing.Service;
import de.pelsavia.framework.module.externalbrowser.ExternalBrowserActivity;
import de.pelsavia.framework.module.mainbrowser.UrlRouter;
import de.pelsavia.framework.module.mainbrowser.layout.MainWebViewClient;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.fnp.R;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

/**
 * UrlLoader
 *
 * Über diese Klasse wird die Behandlung von Navigation in WebViews gelenkt.
 *
 * Komplexe Entscheidungen zum Loading von Urls werden in eigenen Klassen behandelt und von hier aus im Fall des Falles
 * getriggert.
 */
public class UrlLoader extends BasicClass {

    /**
     * handleUrl
     *
     * Egal auf welche Url der User es abgesehen hat, hier wird das Laden angestoßen.
     */
    public boolean handleUrl(WebView webView, String url) {
        getLogger().debug("handleUrl: " + url);

        // Ends up false only for null input, or when the PDF or extern handler reports failure;
        // every other branch sets true.
        boolean urlHandlingWasSuccessful;

        // Must come first, because every later branch dereferences both webView and url.
        if (webView == null || url == null) {
            getLogger().panic("Fehler in handleUrl - webView -> " + webView + ", url -> " + url);
            urlHandlingWasSuccessful = false;
        } else if (url.startsWith("file://")) {
            // Datei-Pfad auf die Basis-Url umschreiben
            URI fileUri = URI.create(url);
            String fileDomainWithScheme = BaseClass.getInstance().buildBaseUrl(fileUri.getPath());
            webView.loadUrl(fileDomainWithScheme);

            urlHandlingWasSuccessful = true;
        } else if("about:blank".equals(url)) {
            // The file and about:blank branches run before the offline test, so they still load
            // while the device is offline.
            webView.loadUrl(url);
            urlHandlingWasSuccessful = true;
        } else if (!GlobalState.getInstance().isOnline() && !FcmsProperties.getInstance().getBool("offlineCache")) {
            // Reached only when the device is offline and the "offlineCache" property is off; with
            // the cache enabled, offline URLs continue to the normal handling below.
            SystemInterface.showToast(webView.getContext(), "Die App ist offline, bitte prüfen Sie die Netzwerkeinstellungen.", Toast.LENGTH_LONG);

            MainWebViewClient mainWebViewClient = new MainWebViewClient();
            mainWebViewClient.loadOfflinePage(webView);

            urlHandlingWasSuccessful = true;
        } else {
            // Normale Verarbeitung dieser Method.

            Uri uri = Uri.parse(url);

            // javascript: URLs run in the current page rather than being routed.
            if (url.startsWith("javascript:")) {
                webView.loadUrl(url);
                urlHandlingWasSuccessful = true;
            } else if (url.endsWith(".pdf")) {
                urlHandlingWasSuccessful = handlePdfUrl(webView.getContext(), url);
            } else if (new ExceptionalUrl().isExceptional(uri.getScheme())) {
                String convertedUrl = new ExceptionalUrl().convert(url);
                // The boolean returned by loadUrlInExternalBrowser is not used here; this branch
                // always reports success.
                BaseActivity.loadUrlInExternalBrowser(webView.getContext(), convertedUrl);
                urlHandlingWasSuccessful = true;
            } else if (new InAppDomains().isDomain(((ApplicationWrapper) webView.getContext().getApplicationContext()).getInAppDomains(), uri.getHost())) {
                getLogger().error("Lade die Domain in WebView");
                webView.loadUrl(uri.toString());
                urlHandlingWasSuccessful = true;
            } else if ("whatsapp".equalsIgnoreCase(uri.getScheme())) {
                // The WebView's context must be an Activity here and for payment, otherwise the
                // cast throws ClassCastException.
                urlHandlingWasSuccessful = handleWhatsAppScheme((Activity) webView.getContext(), uri);
            } else if ("extern".equalsIgnoreCase(uri.getScheme())) {
                urlHandlingWasSuccessful = handleExternScheme(webView.getContext(), uri);
            } else if ("payment".equalsIgnoreCase(uri.getScheme())) {
                urlHandlingWasSuccessful = handlePaymentScheme((Activity) webView.getContext(), uri);
            } else if ("copytoclipboard".equalsIgnoreCase(uri.getScheme())) {
                // The page currently shown is passed so the clipboard handler can build a URL when
                // the copytoclipboard URI has no host.
                urlHandlingWasSuccessful = handleClipBoardScheme(webView.getContext(), uri, webView.getUrl());
            } else if ("mailto".equalsIgnoreCase(uri.getScheme())) {
                urlHandlingWasSuccessful = handleMailToScheme(webView.getContext(), uri);
            } else if ("tel".equalsIgnoreCase(uri.getScheme())) {
                urlHandlingWasSuccessful = handleTelScheme(webView.getContext(), uri);
            } else {
                // Fallback for all remaining URLs; success is assumed without checking what the
                // router does.
                new UrlRouter().inspect(url, webView);
                urlHandlingWasSuccessful = true;
            }
        }

        return urlHandlingWasSuccessful;
    }

    /**
     * handlePdfUrl
     *
     * Öffnet Urls, die auf ein PDF zeigen, im externen Browser.
     */
    private boolean handlePdfUrl(Context context, String url) {
        getLogger().debug("handlePdfUrl ( " + url + " )");

        // The external browser's result becomes the result of handleUrl.
        return BaseActivity.loadUrlInExternalBrowser(context, url);
    }

    /**
     * handleExternScheme
     *
     * Ladet die angegebene Url in einem externen WebView.
     */
    private boolean handleExternScheme(Context context, Uri uri) {
        getLogger().debug("handleExternScheme: " + uri.toString());

        // Whatever openInExternWebView returns is propagated as the success of handleUrl.
        return new ExternalBrowserActivity().openInExternWebView(context, uri.toString());
    }

    /**
     * handlePaymentScheme
     *
     * Öffnet den In-App-Kauf mit den Werten "playStoreId" und "transactionId" aus dem Querystring.
     */
    private boolean handlePaymentScheme(Activity activity, Uri uri) {
        getLogger().debug("handlePaymentScheme: " + uri.toString());

        // getQueryParameter gives null for a missing parameter, and that null is passed on to
        // initPurchase unchanged.
        String platformProductId = uri.getQueryParameter("playStoreId");
        String fcmsTransactionId = uri.getQueryParameter("transactionId");
        String productTyp = "inapp";
        String activityResultAfterInAppPurchase = "";

        // The purchase outcome is not inspected; the scheme is always reported as handled.
        Service.initPurchase(platformProductId, fcmsTransactionId, productTyp, activityResultAfterInAppPurchase, activity);

        return true;
    }

    /**
     * handleWhatsAppScheme
     *
     * Öffnet den Share Dialog von WhatsApp, oder zeigt einen Toast an, wenn WhatsApp nicht installiert ist.
     */
    private boolean handleWhatsAppScheme(Activity activity, Uri uri) {
        // Both messages are resolved up front because several failure paths below need them.
        String errorMessage = activity.getResources().getString(R.string.whatsapp_fatal_error);
        String notInstalledMessage = activity.getResources().getString(R.string.whatsapp_not_installed);

        String decodedUri = "";

        // Escaping auflösen!
        try {
            // URLDecoder also turns "+" into a space, so the title reads as plain text.
            decodedUri = URLDecoder.decode(uri.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            getLogger().panic("Fehler handleWhatsAppScheme: Exception -> " + e + "; uri.toString() -> " + uri.toString());

            SystemInterface.showToast(activity, errorMessage, Toast.LENGTH_LONG);
            return true;
        }

        // Titel und Link Url aus den String schneiden
        String title;
        String url;

        int beginIndexOfTitle = "whatsapp://send?text=".length();
        try {
            title = (String) decodedUri.subSequence(beginIndexOfTitle, decodedUri.indexOf("http://"));

            getLogger().debug("title: " + title);
        } catch (IndexOutOfBoundsException e) {
            getLogger().panic("Fehler handleWhatsAppScheme: Der Titel konnte nicht aus String ausgeschnitten werden: uri.toString() -> " + uri.toString());
            SystemInterface.showToast(activity, errorMessage, Toast.LENGTH_LONG);
            return true;
        }

        try {
            url = (String) decodedUri.subSequence(decodedUri.indexOf("http://"), decodedUri.length());

            getLogger().debug("link: " + url);
        } catch (IndexOutOfBoundsException e) {
            getLogger().panic("Fehler handleWhatsAppScheme: Die Url konnte nicht aus String ausgeschnitten werden: uri.toString() -> " + uri.toString());
            SystemInterface.showToast(activity, errorMessage, Toast.LENGTH_LONG);
            return true;
        }

        // Share Intent öffnen (wenn whatsapp installiert ist...)
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, title + " -- " + url);
            sendIntent.setType("text/plain");
            // Limits the intent to WhatsApp; if it is not installed, startActivity throws and the
            // catch shows the not-installed toast.
            sendIntent.setPackage("com.whatsapp");
            activity.startActivity(sendIntent);
        } catch (Exception e) {
            getLogger().debug("Die Teilen-Funktion steht nicht zur Verfügung, da WhatsApp nicht installiert ist.");
            SystemInterface.showToast(activity, notInstalledMessage, Toast.LENGTH_LONG);
        }

        // Every path of this handler returns true, including those that only show an error toast.
        return true;
    }

    /**
     * handleClipBoardScheme
     *
     * Kopiert die URL in die Zwischenablage, damit sie nachher per Einfügen-Funktion im "ich-will-einen-Link-teilen"-Feld kopiert werden
     * kann.
     */
    private boolean handleClipBoardScheme(Context context, Uri uri, String urlOfCurrentPage) {
        // A null argument is only logged: no toast is shown, and true is still returned.
        if (context == null || uri == null || urlOfCurrentPage == null) {
            getLogger().panic("Kann die Url nicht in Clipboard kopieren: context -> " + context + ", parsedUri -> " + uri);
        } else {
            try {
                String urlToCopy;

                String host = uri.getHost();

                if (!host.isEmpty()) {
                    // Kopierte host aus Schema
                    String stringUrl = uri.toString();
                    String stringUrlWithHttpScheme = stringUrl.replace("copytoclipboard://", "http://");

                    String stringUrlWithoutLeadingSlash = FcmsUri.removeLeadingSlash(stringUrlWithHttpScheme);
                    urlToCopy = stringUrlWithoutLeadingSlash;
                } else {
                    // Haupt-Url nehmen und dann aktuelle Seite (Pfad) anhängen.
                    Uri currentWebviewUri = Uri.parse(urlOfCurrentPage);
                    // Without a host, the main URL is concatenated with the current page's path
                    // after its leading slash is stripped.
                    String mainUrlWithScheme = BaseClass.getInstance().getMainUrlWithScheme();
                    String currentPath = FcmsUri.removeLeadingSlash(currentWebviewUri.getPath());
                    String urlRequiringHttpScheme = mainUrlWithScheme + currentPath;

                    urlToCopy = urlRequiringHttpScheme;
                }

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Einfügen", urlToCopy);
                // Replaces whatever was on the clipboard before.
                clipboard.setPrimaryClip(clip);

                SystemInterface.showToast(context, "Die URL wurde in Zwischenablage kopiert", Toast.LENGTH_SHORT);
            } catch (Exception e) {
                getLogger().panic(e + " parsedUri -> " + uri + ", webViewUrl -> " + urlOfCurrentPage);
                SystemInterface.showToast(context, "Es ist ein Fehler beim Kopieren der Url aufgetreten", Toast.LENGTH_SHORT);
            }
        }

        return true;
    }

    /**
     * handleMailToScheme
     *
     * Öffnet die App, welche standardmäßig für das Mailing auf dem Gerät genutzt wird.
     */
    private boolean handleMailToScheme(Context context, Uri uri) {
        if (context == null || uri == null) {
            getLogger().panic("Kann die Url nicht in Mailing-Programm öffnen: context -> " + context + ", parsedUri -> " + uri);
        } else {
            try {
                // ACTION_SENDTO with the mailto URI as data targets only apps that handle mailto.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(uri);
                context.startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                SystemInterface.showToast(context, "Kein Email-Programm installiert.", Toast.LENGTH_LONG);
                getLogger().error(e);
            }
        }

        return true;
    }

    /**
     * handleTelScheme
     *
     * Öffnet die Telefon-App mit der angegebenen Nummer.
     *
     * Bsp.: tel:12345
     */
    private boolean handleTelScheme(Context context, Uri uri) {
        if (context == null || uri == null) {
            getLogger().panic("Kann die Url nicht in Tel-Programm öffnen: context -> " + context + ", parsedUri -> " + uri);
        } else {
            try {
                // ACTION_DIAL pre-fills the number in the dialer; it does not place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
                context.startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
                SystemInterface.showToast(context, "Keine Telefon-App installiert.", Toast.LENGTH_LONG);
                getLogger().error(e);
            }
        }

        return true;
    }

}
