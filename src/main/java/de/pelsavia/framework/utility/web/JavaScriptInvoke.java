package de.pelsavia.framework.utility.web;

import de.pelsavia.framework.core.config.FcmsProperties;

import org.json.JSONObject;

public class JavaScriptInvoke {

    public static String locate() {
        return FcmsProperties.getInstance().getString("overflow.locateJavascript");
    }

    /**
     * für den Tracker von SZM
     */
    public static String identifierCallForSzmTracker(String identifierToCall) {
        return "javascript:iom.setMultiIdentifier(" + jsString(String.valueOf(identifierToCall)) + ")";
    }

    public static String triggerHtmlNavigation() {
        return FcmsProperties.getInstance().getString("navigation.triggerHtmlNavigation");
    }

    public static String showAutomaticDownloadIcons(String argument) {
        // The argument is inserted unquoted, so it must already be a JavaScript expression, such
        // as "[15]".
        return "javascript:showAutomaticDownloadIcons(" + argument + ");";
    }

    public static String selectDate(String date) {
        // The date is inserted unquoted, like the argument above.
        return "javascript:fcmsLib_Utils_Android.callback('selectDate', " + date + ");";
    }

    public static String logUserAgent(final String userAgent) {
        // Spaces are put around the value inside the quotes before it is logged.
        return "javascript:console.log(" + jsString(" " + userAgent + " ") + ");";
    }

    public static String logCookie(final String cookie) {
        return "javascript:console.log(" + jsString(" " + cookie + " ") + ");";
    }

    private static String jsString(final String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

}
