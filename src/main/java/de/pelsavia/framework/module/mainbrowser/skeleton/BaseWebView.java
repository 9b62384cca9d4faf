/*
 * Provides the app's standard embedded browser on top of FcmsBrowser. Each constructor runs init,
 * which applies shared default settings and attaches a BaseWebViewClient and a
 * BaseWebChromeClient. It reloads by loading the current URL again and guards loadUrl against
 * null. It pauses or resumes the WebView as its window is hidden or shown, and forwards vertical
 * scroll changes to a registered IMainBrowserView. Static helpers show and hide a progress layout
 * inside an Activity. BaseWebViewClient calls these helpers around page loads.
 */
package de.pelsavia.framework.module.mainbrowser.skeleton;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.navigation.view.browser.IMainBrowserView;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.framework.utility.web.UserAgent;
import de.pelsavia.webapp.fnp.R;

public class BaseWebView extends FcmsBrowser {

    /**
     * Keeps the attached chrome client reachable, for example to call triggerGeolocationCallback
     * after a permission result.
     */
    protected BaseWebChromeClient webChromeClient;

    public BaseWebView(Context context) {
        super(context);
        this.init();
    }

    public BaseWebView(Context context, AttributeSet attr) {
        super(context, attr);
        this.init();
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    protected void init() {
        // Software rendering is forced only from API 11 up to, but not including, API 16. Other
        // versions keep the default layer type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.setLayerType(FcmsBrowser.LAYER_TYPE_SOFTWARE, null);
        }
        // Settings are applied before the clients are attached. All three constructors reach this
        // method.
        setDefaultSettings(this.getSettings(), this.getContext());
        this.setWebViewClient(new BaseWebViewClient());
        this.setWebChromeClient(new BaseWebChromeClient(this.getContext()));
    }

    /**
     * Static so other WebViews can reuse it. Multiple-window support combined with automatic
     * window opening is what lets BaseWebChromeClient.onCreateWindow receive window.open calls.
     */
    public static void setDefaultSettings(WebSettings s, Context context) {
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setLoadsImagesAutomatically(true);
        s.setGeolocationEnabled(true);
        s.setGeolocationDatabasePath("/data/data/fcmsWebapp");
        s.setCacheMode(WebSettings.LOAD_DEFAULT); // set default behaviour -> NORMAL mode. (load on demand)
        s.setSupportMultipleWindows(true);
        s.setUserAgentString(UserAgent.getInstance().getUserAgent());
        s.setSavePassword(false);
    }

    @Override
    public void reload() {
        // Reloads by loading the current URL again. When no page has been loaded yet, getUrl is
        // null and nothing happens.
        if (this.getUrl() != null) {
            this.loadUrl(this.getUrl());
        }
    }

    @Override
    public void loadUrl(String url) {
        getLogger().debug("loadUrl(" + url + ")");
        // A null URL is logged as an error and never passed to the WebView.
        if (url != null) {
            super.loadUrl(url);
        } else {
            getLogger().error("Die Url ist null");
        }
    }
    protected Logger getLogger(){
        return Logger.getLogger(this);
    }

    /**
     * This overload, not an override, takes BaseWebChromeClient and is the only place the field is
     * set. A plain WebChromeClient set through the inherited method leaves the field unchanged.
     */
    public void setWebChromeClient(BaseWebChromeClient baseWebChromeClient){
        this.webChromeClient = baseWebChromeClient;
        super.setWebChromeClient(this.webChromeClient);
    }

    /**
     * Overload limited to BaseWebViewClient, used by init.
     */
    public void setWebViewClient(BaseWebViewClient baseWebViewClient){
        super.setWebViewClient(baseWebViewClient);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        getLogger().debug("onWindowVisibilityChanged : " + visibility);
        super.onWindowVisibilityChanged(visibility);
    // GONE pauses and VISIBLE resumes, while INVISIBLE changes nothing. Both calls go through
    // reflection via getMethod, which also finds public methods inherited from WebView. Any
    // failure is logged and not rethrown.
    if(visibility == View.GONE) {
        try {
            getLogger().debug("setze auf Pause");
            FcmsBrowser.class.getMethod("onPause").invoke(this);
        } catch (Exception e) {
            getLogger().panic("Fehler beim Pausieren der Webview: " + e);
        }
    } else if(visibility == View.VISIBLE){
        try {
            getLogger().debug("setze auf resume");
            FcmsBrowser.class.getMethod("onResume").invoke(this);
        } catch (Exception e) {
            getLogger().panic("Fehler beim Resumen der Webview: " + e);
        }
    }
    }

    /** BEGIN: loading animation for internal browsers */

    public static void showLoadingAnim(Context context, int parentProgressBar){
        // parentProgressBar is the id of a layout inside the Activity that contains
        // progressBarWebView. Any exception while tinting or showing it, such as a missing view,
        // is logged and swallowed.
        if(context != null && context instanceof Activity) {
            try {
                View parentLayout = ((Activity) context).findViewById(parentProgressBar);
                UiHelperClass helper = new UiHelperClass();
                helper.setColorOnProgressbarCircle((ProgressBar) parentLayout.findViewById(R.id.progressBarWebView), context.getString(R.color.mainColor));
                helper.showView(parentLayout);
            } catch (Exception e){
                Logger.getLogger(BaseWebView.class).error("Konnte Lade-Anim nicht zeigen: Exception -> " + e);
            }
        }else {
            Logger.getLogger(BaseWebView.class).error("Konnte Lade-Anim nicht zeigen: context -> " + context);
        }
    }

    /**
     * Same Activity check as showLoadingAnim. The layout with the given id is hidden, and a
     * non-Activity context is only logged.
     */
    public static void hideLoadingAnim(Context context, int parentProgressBar){
        if(context != null && context instanceof Activity) {
            UiHelperClass helper = new UiHelperClass();
            helper.hideView(((Activity) context).findViewById(parentProgressBar));
        } else {
            Logger.getLogger(BaseWebView.class).error("Konnte Lade-Anim nicht ausblenden: context -> " + context);
        }
    }

    /** END: loading animation for internal browsers */

    /**
     * LinksideScrollObserver
     */
    private IMainBrowserView browser;

    /**
     * Only the vertical distances are forwarded, and horizontal scrolling is ignored. Nothing
     * happens until setBrowserView has been called.
     */
    @Override
    protected void onScrollChanged(int currentLeftDist, int currentTopDist, int oldLeftDist, int oldTopDist){
        if(browser != null){
            browser.onScrollChanged(currentTopDist, oldTopDist);
        }
    }

    public void setBrowserView(IMainBrowserView browserView){
        browser = browserView;
    }
}
