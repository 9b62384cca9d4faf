/*
 * Login screens backed by a web view. initWebViewLayout() builds the browser and its layout but
 * leaves them detached, and they are added to the wrapper and parent only when a page finishes
 * loading. Callers then register a JavaScript bridge named Android and load a URL, as
 * initHtmlRegistrationUi() does. The webviewWrapper field is shared between that load callback and
 * destroyWebViewWrapper(), which clears it.
 */
package de.pelsavia.framework.module.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebChromeClient;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.webapp.fnp.R;

public abstract class WebViewScreen extends Screen {

    /**
     * Set by initWebViewLayout() and nulled by destroyWebViewWrapper(); while it is null, a
     * finishing page no longer attaches the layout.
     */
    ViewGroup webviewWrapper;
    protected WebViewScreen(LoginLayerHandler screen, ViewGroup parent, String back, String name, boolean isBack) {
        super(screen, parent, back, name, isBack);
    }


    /**
     * The wait indicator is switched on here and stays on until a page finishes. Any exception is
     * logged and null is returned, so callers must check the result before loading.
     */
    protected FcmsBrowser initWebViewLayout(int rootLayout, int webviewWrapperViewId) {
        try {
            screen.toogleWaitInfo(true);
            final ViewGroup root = inflateLayout(rootLayout);
            webviewWrapper = (ViewGroup) root.findViewById(webviewWrapperViewId);
            final FcmsBrowser wv = new BaseWebView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            BaseWebView.setDefaultSettings(wv.getSettings(), context);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    final Activity context = (Activity) view.getContext();
                    // attach the browser once, when its first page has loaded
                    context.runOnUiThread(() -> {
                        // A null wrapper means destroyWebViewWrapper() has already run, so the
                        // layout is not attached to a screen that was left.
                        if (webviewWrapper != null && wv.getParent() == null) {
                            screen.toogleWaitInfo(false);
                            webviewWrapper.addView(wv);
                            parent.addView(root);
                        }
                    });
                    // Unlike the attach step, this cookie-state event fires after every finished
                    // page.
                    if (context instanceof IEventDistributor) {
                        ((IEventDistributor) context).triggerEvent(IEventDistributor.Event.InspectCookieState);
                    }
                }
            });
            wv.setWebChromeClient(new BaseWebChromeClient(root.getContext()));
            wv.setLayoutParams(params);

            return wv;
        } catch (Exception e) {
            getLogger().error(e);
        }

        return null;
    }

    protected void destroyWebViewWrapper() {
        try {
            // Every child of the wrapper's parent is removed, not just the web view; a wrapper
            // with no parent stays referenced.
            if (getWebviewWrapper() != null && getWebviewWrapper().getParent() != null) {
                ((ViewGroup)getWebviewWrapper().getParent()).removeAllViews();
                webviewWrapper = null;
            }
        } catch (Exception e) {
            getLogger().error(e);
        }
    }

    protected ViewGroup getWebviewWrapper() {
        return webviewWrapper;
    }

    @SuppressLint("JavascriptInterface")
    protected void initHtmlRegistrationUi(final String url, String jsInterfaceType) {
        FcmsBrowser wv = initWebViewLayout(R.layout.login_screen_registration_webview, R.id.login_registration_webview_wrapper);
        if (wv != null) {
            wv.addJavascriptInterface(getJsInterface(jsInterfaceType, wv), "Android");
            wv.loadUrl(url);
        }
    }

    private Object getJsInterface(String jsInterfaceType, FcmsBrowser wv) {
        Object o;
        // Types are matched ignoring case; an unknown type is logged and a plain Object is
        // registered in its place.
        if ("registration".equalsIgnoreCase(jsInterfaceType)) {
            o = new RegistrationScreen.RegistrationScreenJavascriptInterface(wv);
        } else if ("login".equalsIgnoreCase(jsInterfaceType)) {
            o = new LogInScreen.LoginScreenJavascriptInterface(wv);
        } else if ("password".equalsIgnoreCase(jsInterfaceType)) {
            o = new PasswordScreen.PasswordScreenJavascriptInterface(wv);
        } else {
            getLogger().panic("Konnte kein Javascriptinterface dem Typ: " + jsInterfaceType + " zuordnen.");
            o = new Object();
        }
        return o;
    }

}
