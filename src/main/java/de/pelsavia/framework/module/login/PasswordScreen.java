/*
 * Login screen that shows the password-recovery web page. initLayout reads the passwordLostUrl
 * property, passes it through inspectUrl and loads it in the web view under the key "password".
 * The back button tears down the web view, then opens LogInScreen or LoggedOffScreen depending on
 * which label back holds.
 */
package de.pelsavia.framework.module.login;

import android.view.View;
import android.view.ViewGroup;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;

public class PasswordScreen extends WebViewScreen {

    protected PasswordScreen(LoginLayerHandler screen, ViewGroup parent, String back, String name, boolean isBack) {
        super(screen, parent, back, name, isBack);
    }

    @Override
    protected void initLayout() {
        String url = FcmsProperties.getInstance().getString("passwordLostUrl");
        initHtmlRegistrationUi(inspectUrl(url), "password");
    }

    @Override
    protected void addEventOnBack() {
        if (getBackButton() != null) {
            getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    destroyWebViewWrapper();
                    // back is compared with the log-in and user-data labels; any other value opens
                    // no new screen.
                    if (back.equals(getLogString())) {
                        new LogInScreen(screen, parent, "", back, true).show();
                    } else if (back.equals(getUserdataString())) {
                        new LoggedOffScreen(screen, parent, "", back, true).show();
                    }
                }
            });
        }
    }

    /**
     * Das WebView-JavascriptInterface für den WebView im Login-Screen
     */
    protected static class PasswordScreenJavascriptInterface extends BaseJavascriptInterface {

        /**
         * Adds nothing to the base interface; it exists as a separate type for this screen's web
         * view.
         */
        public PasswordScreenJavascriptInterface(final FcmsBrowser webView) {
            super(webView);
        }

    }
}
