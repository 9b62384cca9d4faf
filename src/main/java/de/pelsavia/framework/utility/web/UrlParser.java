package de.pelsavia.framework.utility.web;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * UrlParser
 *
 * Nimmt Url in form einer simplen Zeichenkette an und verarbeitet sie weiter.
 *
 * Es werden spezifische Zeichenverkettungen erzeugt oder eine Url Syntax Auswertung gemacht.
 *
 * Beispiel:
 * - getPath
 * - is PathMatching
 * - is AbsoluteUrlMatching
 *
 */
public class UrlParser extends BasicClass {

    /**
     * getPath
     *
     * Liefert den Pfad der Url mit führendem Slash, oder einen leeren String.
     */
    public String getPath(String stringUrl) {

        String path = "";

        // Null input and a lone "/" both give an empty path without parsing.
        if (stringUrl != null && !"/".equals(stringUrl)) {

            try {
                // Relative strings such as "/news" throw MalformedURLException here, so they also
                // give an empty path.
                URL url = new URL(stringUrl);
                path = url.getPath();
                path = FcmsUri.ensureLeadingSlash(path);
            } catch(MalformedURLException e) {
                Logger.getLogger(UrlParser.class).error("Fehler beim Generieren eines URL-Objektes mit folgendem String: " + stringUrl);
            }

        }

        return path;

    }

    public boolean isAbsoluteUrlMatching(String webViewUrl, String url) {
        boolean isDecisiveUrlMatching;

        if (url == null) {
            isDecisiveUrlMatching = false;
        } else {
            if (isRelativeUrl(url)) {
                String absoluteUrl = transformRelativeUrlToAbsolute(url);
                // The URL gets a trailing slash and is then compared exactly, so webViewUrl must
                // already end in a slash and match in case and query.
                isDecisiveUrlMatching = FcmsUri.ensureTrailingSlash(absoluteUrl).equals(webViewUrl);
            } else {
                isDecisiveUrlMatching = FcmsUri.ensureTrailingSlash(url).equals(webViewUrl);
            }
        }

        return isDecisiveUrlMatching;
    }

    /**
     * Die Methode untersucht, ob zwei Pfade übereinstimmen. Die Domains werden dabei nicht beachtet.
     */
    public boolean isPathMatching(String webViewUrl, String url) {
        boolean urlMatchingResult;

        if (url == null) {
            urlMatchingResult = false;
        } else {
            boolean vergleichslink = isRelativeUrl(url);
            String linkFromWebView = getPath(webViewUrl);

            // Welche der beiden Urls ist für den Vergleich relevant?
            if (vergleichslink) {
                urlMatchingResult = linkFromWebView.equals(url);
            } else {
                String linkecht = getPath(url);
                urlMatchingResult = linkecht.equals(linkFromWebView);
            }
        }

        return urlMatchingResult;
    }

    /**
     * isRelativeUrl
     *
     * Checkt, ob relative-URL oder volle URL vorliegt.
     */
    private boolean isRelativeUrl(String url) {
        boolean urlIsRelative = false;

        if (url != null && !url.isEmpty()) {
            // Only a leading slash marks a URL as relative, so "news" counts as absolute.
            urlIsRelative = url.startsWith("/");
        }

        return urlIsRelative;
    }

    private String transformRelativeUrlToAbsolute(String relativeUrl) {
        String absoluteUrl = "";

        if (relativeUrl == null) {
            // NichtsTun
        } else if ("/".equals(relativeUrl)) {
            absoluteUrl = BaseClass.getInstance().getBaseDomainWithScheme();
        } else {
            String urlWithoutLeadingSlash = FcmsUri.ensureTrailingSlash(FcmsUri.removeLeadingSlash(relativeUrl));
            // The base domain is put in front, e.g. "/news" becomes the base domain plus "news/".
            absoluteUrl = BaseClass.getInstance().getBaseDomainWithScheme() + urlWithoutLeadingSlash;
        }

        return absoluteUrl;
    }
}
