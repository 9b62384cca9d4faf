/*
 * Bridges java.net cookie handling to the Android WebView cookie store, so HTTP connections and
 * the WebView work from one set of cookies. put writes each Set-Cookie value into the WebView
 * store and then fires InspectCookieState. get builds the Cookie request header from the same
 * store, and both resolve their address through getCookieUrl. getSessionCookie is a static helper
 * that pulls the fCMS value out of a cookie string, and sync pushes the WebView store out in a way
 * that depends on the platform version.
 */
package de.pelsavia.framework.module.session;

import android.webkit.CookieSyncManager;

import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BuildInfo;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FcmsCookieManager extends CookieManager {

    private CookieSyncManager cookieSyncManager = null;
    private android.webkit.CookieManager webkitCookieManager = null;
    private IEventDistributor eventDistributor = null;

    /**
     * Konstruktor
     *
     * @param webkitCookieManager Die WebView-Cookie-Verwaltung!
     * @param cookieSyncManager   Synchronisation der Cookies nach vorne zum WebView!
     * @param eventDistributor    Zum feuern von Events!
     * @param policy              Cookie richtlinie!
     */
    public FcmsCookieManager(android.webkit.CookieManager webkitCookieManager, CookieSyncManager cookieSyncManager, IEventDistributor eventDistributor, CookiePolicy policy) {

        // Passing null as the store makes java.net.CookieManager create its default in-memory
        // store, which the overridden put and get below bypass in favour of the WebView store.
        super(null, policy);

        this.webkitCookieManager = webkitCookieManager;
        this.cookieSyncManager = cookieSyncManager;
        this.eventDistributor = eventDistributor;

        // The WebView manager is dereferenced here, so the constructor needs it non-null.
        this.webkitCookieManager.setAcceptCookie(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {

        // With null headers nothing is stored and no inspection event fires.
        if(responseHeaders == null) {
            getLogger().error("Fehler put: responseHeaders -> " + responseHeaders);
            return;
        }

        for (String headerKey : responseHeaders.keySet()) {
            // Set-Cookie values from the base domain host are stored under the base domain, those
            // from any other host under the request URI.
            if (headerKey != null && "Set-Cookie".equalsIgnoreCase(headerKey)) {
                for (String headerValue : responseHeaders.get(headerKey)) {

                    getLogger().debug("Setze: " + headerValue);
                    webkitCookieManager.setCookie(getCookieUrl(uri), headerValue);
                }
            }
        }

        // Fires after every non-null header map, even one without Set-Cookie, so the login state
        // is re-inspected after each response.
        if(eventDistributor != null) {
            eventDistributor.triggerEvent(IEventDistributor.Event.InspectCookieState);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {

        Map<String, List<String>> hashList = null;

        if(requestHeaders == null) {
            getLogger().error("Fehler put: responseHeaders -> " + requestHeaders);
        } else {

            hashList = new HashMap<String, List<String>>();
            // Reads from the same address that put writes to for the request URI.
            String cookieStringUnEscaped = webkitCookieManager.getCookie(getCookieUrl(uri));

            // A null cookie string becomes an empty Cookie value, so for non-null requestHeaders
            // the map always holds exactly one Cookie entry.
            if(cookieStringUnEscaped == null) {
                getLogger().debug("Erststart der App, keinen Cookies vorhanden: cookie -> " + cookieStringUnEscaped);
                cookieStringUnEscaped = "";
            }

            hashList.put("Cookie", Arrays.asList(cookieStringUnEscaped));
        }

        return hashList;
    }

    public static String getSessionCookie(String cookieString) {

        String sessionCookie = "";

        if(cookieString == null || cookieString.isEmpty()) {
            return sessionCookie;
        }

        try {

            Map<String, String> cookies = new HashMap<String, String>();

            // Each match takes a key up to '=' and a value up to ';', then consumes an optional
            // ';' and one optional whitespace character; for example "a=1; fCMS=xyz" yields a→1
            // and fCMS→xyz, so xyz is returned. A later duplicate key overwrites an earlier one,
            // and a key keeps any further leading whitespace, so the lookup below needs the exact
            // name fCMS.
            Pattern pattern = Pattern.compile("([^=]+)=([^\\;]*);?\\s?");
            Matcher matcher = pattern.matcher(cookieString);

            String cookieKey;
            String cookieValue;

            while(matcher.find()) {
                cookieKey = matcher.group(1);
                cookieValue = matcher.group(2);

                cookies.put(cookieKey, cookieValue);
            }

            for(java.util.Map.Entry<String, String> cookie : cookies.entrySet()) {
                if("fCMS".equals(cookie.getKey())) {
                    Logger.getLogger(FcmsCookieManager.class).error("Das ist der fCMS-Cookie.");
                    sessionCookie = cookie.getValue();
                    break;
                }
            }

        } catch(Exception e) {
            // Errors are logged rather than thrown, and the empty string is returned.
            Logger.getLogger(FcmsCookieManager.class).panic("Fehler innerhalb von getSessionCookie, cookieString -> " + cookieString);
        }

        return sessionCookie;
    }

    /**
     * Synchronisiert den CookieStore nach vorne zum WebView!
     */
    public void sync() {

        final BuildInfo buildInfo = new BuildInfo();

        // Below version 21 the separate CookieSyncManager does the sync, otherwise the WebView
        // manager flushes itself, so the constructor's cookieSyncManager is only used on the older
        // path.
        if(buildInfo.isVersionLessThan(21)) {
            cookieSyncManager.sync();
        } else {
            webkitCookieManager.flush();
        }
    }

    private Logger getLogger() {
        return Logger.getLogger(this);
    }

    /**
     * A null URI, a URI without host, or a host equal to the base domain's host (ignoring case)
     * maps to the base domain with scheme. Any other URI is used whole, path and query included.
     * baseDomain must parse as a URI.
     */
    private String getCookieUrl(URI uri) {
        String baseDomain = BaseClass.getInstance().getBaseDomainWithScheme();
        if (uri == null || uri.getHost() == null || uri.getHost().equalsIgnoreCase(URI.create(baseDomain).getHost())) {
            return baseDomain;
        }
        return uri.toString();
    }

    public void setEventDistributor(IEventDistributor eventDistributor) {
        this.eventDistributor = eventDistributor;
    }
}
