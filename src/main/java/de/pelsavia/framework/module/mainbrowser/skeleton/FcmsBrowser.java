/*
 * A WebView subclass whose four constructors each call the superclass constructor and then apply
 * the app's third-party cookie setting to the new view. A separate static method turns on remote
 * debugging of web content. Both steps depend on the platform version reported by BuildInfo.
 */
package de.pelsavia.framework.module.mainbrowser.skeleton;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebView;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.BuildInfo;

@SuppressWarnings("WeakerAccess")
public class FcmsBrowser extends WebView {
    public FcmsBrowser(Context context) {
        super(context);
        // The cookie setting is applied after super() returns, so the view is fully built when
        // CookieManager receives it.
        acceptThirdPartyCookies(this);
    }

    public FcmsBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        acceptThirdPartyCookies(this);
    }

    public FcmsBrowser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        acceptThirdPartyCookies(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FcmsBrowser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        acceptThirdPartyCookies(this);
    }

    /**
     * Erlaubt Third-Party-Cookies für den übergebenen WebView, sofern dies in der
     * Konfiguration aktiviert ist. Andernfalls bleibt die Einstellung dem OS überlassen.
     * @param webview WebView, für welchen die Einstellung durchgeführt werden soll
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void acceptThirdPartyCookies(WebView webview) {
        // The version check comes first, so on releases before Lollipop the CookieManager call,
        // which needs that level, is never reached. The setting is only ever switched on, never
        // off. If either condition fails, the platform default stays in effect.
        if (new BuildInfo().isVersionEqualsOrGreaterThan(Build.VERSION_CODES.LOLLIPOP)
                && FcmsProperties.getInstance().getBool("allowThirdPartyCookies")) {
            Logger.getLogger(this).debug("TPC werden erlaubt");
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        } else {
            Logger.getLogger(this).debug("TPC werden vom OS bestimmt");
        }
    }


    /**
     * Debugging of web contents is a process-wide switch, so one call affects every WebView in the
     * app. Below KitKat the call does nothing, and no configuration flag is consulted.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void enableWebContentDebugging() {
        BuildInfo buildInfo = new BuildInfo();
        if (buildInfo.isVersionEqualsOrGreaterThan(Build.VERSION_CODES.KITKAT)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
