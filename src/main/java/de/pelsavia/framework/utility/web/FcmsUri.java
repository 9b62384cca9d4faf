package de.pelsavia.framework.utility.web;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.device.Device;

import java.net.URLEncoder;

public class FcmsUri {

    public static String urlEncode(final String stringToEncode) {
        String encodedString = "";
        try {
            encodedString = URLEncoder.encode(stringToEncode, "UTF-8");
        } catch (Exception e) {
            Logger.getLogger(FcmsUri.class).panic(e);
        }
        return encodedString;
    }

    /**
     * Stellt sicher, das ein String einen Slash am Anfang bekommt
     *
     * @param str source string
     * @return string
     */
    public static String ensureLeadingSlash(String str) {
        str = removeLeadingSlash(str);

        return "/" + str;
    }

    /**
     * Stellt sicher, das ein String einen Slash am Ende bekommt
     *
     * @param str source string
     * @return string
     */
    public static String ensureTrailingSlash(String str) {
        str = removeTrailingSlash(str);

        return str + "/";
    }

    /**
     * Entfernt den Slash am Anfang (/)
     *
     * @param str source string
     * @return string
     */
    public static String removeLeadingSlash(String str) {
        if (TextUtils.isEmpty(str)) {
            str = "";
        } else if (str.startsWith("/")) {
            str = str.substring(1);
        }
        return str;
    }

    /**
     * Entfernt den Slash am Ende (/)
     *
     * @param str source string
     * @return string
     */
    public static String removeTrailingSlash(String str) {
        if (TextUtils.isEmpty(str)) {
            str = "";
        } else if (str.endsWith("/")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Prüft ob der String mit einem / beginnt
     *
     * @param str source string
     * @return boolean
     */
    public static boolean hasLeadingSlash(String str) {
        if (str == null || TextUtils.isEmpty(str)) {
            return false;
        }

        return str.startsWith("/");
    }

    /**
     * Erstellt den UserAgent nach dem FCMS-Standard, der für das Tracking gebraucht wird.
     * Format:
     * [angepasster Default-UserAgent] fcmsWebApp/[version]-[versionCode] (Android [os]; [manufactur]; [model]; [größere Seite]; [kleinere Seite])
     */
    public static String createWebAppUserAgent(final String defaultUserAgent, final DisplayMetrics displayMetrics, final String version, final int versionCode, final String os, final String manufactur, final String model) {
        String userAgent = customizeUserAgentForSzmTracking(defaultUserAgent, Device.getInstance().isSmartphone()) + " fcmsWebApp/" + version + "-" + versionCode
                + " (" + "Android" + " " + os + "; " + manufactur + "; " + model + "; ";

        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            userAgent += displayMetrics.heightPixels + "; " + displayMetrics.widthPixels + ")";
        } else {
            userAgent += displayMetrics.widthPixels + "; " + displayMetrics.heightPixels + ")";
        }

        return userAgent;
    }

    /**
     * Passt den UserAgent für das SZM-Tracking an
     */
    private static String customizeUserAgentForSzmTracking(String userAgent, final boolean isSmartphone) {
        if (userAgent == null || userAgent.isEmpty()) {
            return "";
        }

        int index = userAgent.indexOf("Android");

        if (index == -1) {
            Logger.getLogger(FcmsUri.class).panic("Fehler beim Anpassen des UA-String: " + userAgent);
            return userAgent;
        }

        String afterAndroid = userAgent.substring(index);
        String beforeAndroid = userAgent.substring(0, index - 1);

        userAgent = beforeAndroid + " Android-universal; " + afterAndroid;
        return userAgent;
    }

    /**
     * Stellt sicher, dass die übergebene url mit dem Schema beginnt. Eine url mit eigenem
     * Schema, z.B. https://, bleibt wie sie ist.
     *
     * @param scheme https:// or http://
     */
    public static String ensureSchema(final String url, final String scheme) {
        if (url == null || url.isEmpty()) {
            return "";
        }

        if (!url.startsWith(scheme) && !url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            return scheme + url;
        }

        return url;
    }

}
