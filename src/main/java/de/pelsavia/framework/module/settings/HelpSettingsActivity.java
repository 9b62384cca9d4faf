/*
 * Shows the help page in a bound web view. Creation sets the layout, then the toolbar, then
 * configures the web view with default settings, a client that hands link navigation to UrlLoader,
 * and a JavaScript bridge named "Android". Finally it loads a URL built from the app's base URL
 * and the help path resource.
 */
package de.pelsavia.framework.module.settings;

import android.os.Bundle;
import android.webkit.WebView;

import butterknife.BindView;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebView;
import de.pelsavia.framework.module.mainbrowser.skeleton.BaseWebViewClient;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;
import de.pelsavia.framework.utility.web.UrlLoader;
import de.pelsavia.webapp.fnp.R;

public class HelpSettingsActivity extends BaseActivity{

    @BindView(R.id.helpWebView)
    BaseWebView wv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the help view exists before the base
        // activity's creation logic runs; initWebView then relies on wv already being bound.
        setContentView(R.layout.settings_help);
        super.onCreate(savedInstanceState);
        initToolbar();
        initWebView();
    }

    private void initWebView() {
        BaseWebView.setDefaultSettings(wv.getSettings(), this);
        wv.setWebViewClient(new BaseWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                getLogger().debug("shouldOverrideUrlLoading(" + url + ")");
                // UrlLoader's result is returned directly: true means the link was handled in the
                // app and the WebView does not load it itself.
                return new UrlLoader().handleUrl(view, url);
            }
        });
        // Page scripts reach this bridge as the global object "Android".
        wv.addJavascriptInterface(new HelpSettingsJavascriptInterface(wv), "Android");
        wv.loadUrl(BaseClass.getInstance().buildBaseUrl(getResources().getString(R.string.settings_kiosk_ePaper_help_url)));
    }

    @Override
    public void goBack() {
        finish();
    }

    /**
     * Adds nothing beyond the base interface; it exists so the help page gets its own bridge bound
     * to this web view.
     */
    private class HelpSettingsJavascriptInterface extends BaseJavascriptInterface {

        private HelpSettingsJavascriptInterface(FcmsBrowser webView) {
            super(webView);
        }
    }
}
