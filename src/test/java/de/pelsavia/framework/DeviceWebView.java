package de.pelsavia.framework;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Three points where the host's WebView differs from a device's (robolectric.properties): its
 * cookie store keeps a cookie that a Set-Cookie with Max-Age=0 deletes, a WebView outside the
 * view tree (as the login layer's, until its page has loaded) cannot be found to play its page,
 * and a javascript: URL becomes its page address, where the engine keeps the page's.
 */
public final class DeviceWebView {

    private DeviceWebView() {
    }

    /** The WebView that was given a URL last, also one outside the view tree. */
    public static WebView lastLoaded() {
        return Pages.last;
    }

    @Implements(CookieManager.class)
    public static class Cookies {
        private static CookieManager cookies;

        @Resetter
        public static void reset() {
            cookies = null;
        }

        @Implementation
        protected static CookieManager getInstance() {
            if (cookies == null) {
                cookies = new RoboCookieManager() {
                    @Override
                    public void setCookie(String url, String value) {
                        if (value.replace(" ", "").toLowerCase().contains(";max-age=0")) {
                            String name = value.substring(0, value.indexOf('=')).trim();
                            List<?> store = ReflectionHelpers.getField(this, "store");
                            store.removeIf(c -> name.equals(ReflectionHelpers.callInstanceMethod(c, "getName")));
                        } else {
                            super.setCookie(url, value);
                        }
                    }
                };
            }
            return cookies;
        }
    }

    @Implements(WebView.class)
    public static class Pages extends ShadowWebView {
        private static WebView last;
        @RealObject
        private WebView real;

        @Resetter
        public static void resetLast() {
            ShadowWebView.reset();
            last = null;
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            String page = getUrl();
            super.loadUrl(url);
            if (url.startsWith("javascript:")) {
                ReflectionHelpers.setField(this, "originalUrl", page);
            }
            last = real;
        }
    }
}
