/*
 * Shows the account page in a web view over the login layer and goes back to the logged-in screen
 * for the same user.
 */
package de.pelsavia.framework.module.login;

import android.view.ViewGroup;

import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;
import de.pelsavia.webapp.fnp.R;

public class UserAccountScreen extends WebViewScreen {

    private String username = null;

    protected UserAccountScreen(LoginLayerHandler screen, ViewGroup parent, String back, String name, boolean isBack, String username) {
        super(screen, parent, back, name, isBack);

        this.username = username;
    }

    @Override
    protected void addEventOnBack() {
        // Back tears down the web view, then shows a fresh LoggedInScreen marked as a back step,
        // with an empty back URL and the stored username.
        if (getBackButton() != null) {
            getBackButton().setOnClickListener(view -> {
                destroyWebViewWrapper();
                new LoggedInScreen(screen, parent, "", name, true, username).show();
            });
        }
    }

    @Override
    protected void initLayout() {
        FcmsBrowser wv = initWebViewLayout(R.layout.login_screen_user_account, R.id.login_loggedIn_useraccount_webviewWrapper);

        // A null browser means setup failed and was already logged, so nothing is loaded; the view
        // appears only once the page finishes.
        if (wv != null) {
            wv.addJavascriptInterface(new UserAccountJavascriptInterface(wv), "Android");
            wv.loadUrl(BaseClass.getInstance().buildBaseUrl("/register/"));
        }
    }

    private class UserAccountJavascriptInterface extends BaseJavascriptInterface {
        public UserAccountJavascriptInterface(FcmsBrowser webView) {
            super(webView);
        }
    }
	
}
