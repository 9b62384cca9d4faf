/*
 * Builds the login step of the login layer, either as an HTML page or as a native form, depending
 * on the configured loginUrl. The native form checks that both fields are filled and then hands
 * the credentials to a SessionWebService. Its callbacks report errors by toast, or hide the layer
 * and tell the LoginLayerHandler that the user is logged in. The register and password buttons
 * open further screens in the same parent, and the back button returns to a LoggedOffScreen.
 */
package de.pelsavia.framework.module.login;

import android.content.res.Resources;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.ViewGroup;
import android.widget.Toast;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.skeleton.FcmsBrowser;
import de.pelsavia.framework.module.session.ISessionCallback;
import de.pelsavia.framework.module.session.SessionWebService;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.web.BaseJavascriptInterface;
import de.pelsavia.webapp.fnp.R;

import java.util.Map;

/**
 * Login screen. Will be called by clicking on logged off screen
 */
public class LogInScreen extends WebViewScreen {

    protected LogInScreen(LoginLayerHandler screen, ViewGroup parent, String userdataString, String name, boolean backbtn) {
        super(screen, parent, userdataString, name, backbtn);
    }


    /**
     * The loginUrl property picks the UI: when shouldShowNativeForm rejects it, the URL is passed
     * through inspectUrl and shown in the HTML UI under the key "login"; otherwise the native form
     * is built.
     */
    protected void initLayout() {
        String loginUrl = FcmsProperties.getInstance().getString("loginUrl");
        if (!shouldShowNativeForm(loginUrl)) {
            String inspectedLoginUrl = inspectUrl(loginUrl);
            initHtmlRegistrationUi(inspectedLoginUrl , "login");
        } else {
            initNativeLoginUi();
        }
    }

    private void initNativeLoginUi() {
        final Resources res = context.getResources();
        // The form is inflated and fully wired before it is attached to parent at the end of this
        // method.
        ViewGroup main_login = inflateLayout(R.layout.login_screen_login);
        final AppCompatEditText loginUser = (AppCompatEditText) main_login.findViewById(R.id.login_screen_login_username_edit);
        final AppCompatEditText loginPass = (AppCompatEditText) main_login.findViewById(R.id.login_screen_login_pass_edit);
        setOnFocusChangedListener(loginUser);
        setOnFocusChangedListener(loginPass);
        AppCompatButton loginOk = (AppCompatButton) main_login.findViewById(R.id.login_screen_login_button_ok);
        loginOk.setOnClickListener(v -> {
            final String usr = loginUser.getText().toString();
            final String pwd = loginPass.getText().toString();
            // Empty input never reaches the web service; the user only sees a dialog that the
            // confirm button dismisses.
            boolean checked = checkLoginInputFields(usr, pwd);
            if (!checked) {
                AlertDialogHandler.getSimpleAlertDialog(context, res.getString(R.string.login_loginscreen_dialog_title), res.getString(R.string.login_loginscreen_dialog_message),
                        res.getString(R.string.login_loginscreen_dialog_confirm),
                        (dialog, which) -> dialog.dismiss())
                        .show();
            } else {
                // A new SessionWebService is created on each valid click, and this callback
                // decides what follows the login attempt.
                new SessionWebService(new ISessionCallback() {
                    @Override
                    public void loginError(String errorMessage) {
                        // The service's error text is shown as is, and the form stays open for
                        // another try.
                        SystemInterface.showToast(context, errorMessage, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void loggedOut() {
                        // A logout reported during login only closes the layer, without reporting
                        // any state change.
                        screen.hide();
                    }

                    @Override
                    public void loggedIn() {
                        SystemInterface.showToast(context, context.getResources().getString(R.string.login_successfully_loggedIn), Toast.LENGTH_LONG);
                        // On success the layer is closed first, then the handler is told the user
                        // is now logged in (true).
                        screen.hide();
                        screen.informAboutLogState(true);
                    }

                    // Fetched results are not used by this screen.
                    @Override
                    public void fetched(Map result) {

                    }
                }).login(usr, pwd);
            }
        });
        AppCompatButton loginReg = (AppCompatButton) main_login.findViewById(R.id.login_screen_login_button_reg);
        // Registration and password screens are created fresh on each click and shown in the same
        // parent.
        loginReg.setOnClickListener(v -> new RegistrationScreen(screen, parent, name, getRegString(), true).show());

        AppCompatButton loginPwd = (AppCompatButton) main_login.findViewById(R.id.login_screen_login_button_pass);
        loginPwd.setOnClickListener(v -> new PasswordScreen(screen, parent, name, getPassString(), true).show());
        parent.addView(main_login);
    }

    /**
     * True only when both strings are non-null and non-empty; nothing is trimmed, so a user of " "
     * passes while "" fails.
     */
    private boolean checkLoginInputFields(String user, String pass) {
        return !(user == null || pass == null) && !user.isEmpty() && !pass.isEmpty();
    }


    @Override
    protected void addEventOnBack() {
        if (getBackButton() != null) {
            // Back first destroys the web view wrapper, then shows a new LoggedOffScreen in the
            // same parent.
            getBackButton().setOnClickListener(v -> {
                destroyWebViewWrapper();
                new LoggedOffScreen(screen, parent, "", getUserdataString(), true).show();
            });
        }
    }

    /**
     * Adds nothing to BaseJavascriptInterface; it only passes the given FcmsBrowser to the base
     * class.
     */
    protected static class LoginScreenJavascriptInterface extends BaseJavascriptInterface {
        public LoginScreenJavascriptInterface(FcmsBrowser webView) {
            super(webView);
        }
    }
}
