/*
 * Shows the logged-off state with three buttons for logging in, registering and recovering a
 * password. One boolean property, openRegisterUrlInMainWebView, decides for all three whether they
 * open a native screen of the login layer or load a configured URL in the main browser. Back hides
 * the layer.
 */
package de.pelsavia.framework.module.login;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.ViewGroup;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.webapp.fnp.R;

/**
 * is triggered, if user is logged off
 */
public class LoggedOffScreen extends Screen {

    protected LoggedOffScreen(LoginLayerHandler screen, ViewGroup parent, String userdataString, String name, boolean backbtn) {
        super(screen, parent, userdataString, name, backbtn);
    }

    protected void initLayout() {
        ViewGroup main_login = inflateLayout(R.layout.login_screen_logged_out);
        parent.addView(main_login);

        AppCompatButton logoutLogin = (AppCompatButton) main_login.findViewById(R.id.login_initscreen_loggedout_log_text);
        AppCompatButton logoutRegister = (AppCompatButton) main_login.findViewById(R.id.login_initscreen_loggedout_reg_text);
        AppCompatButton logoutPassword = (AppCompatButton) main_login.findViewById(R.id.login_initscreen_loggedout_pass_text);

        // The context for the main-browser calls comes from the layer handler.
        final Context context = screen.getContext();
        logoutLogin.setOnClickListener(v -> {
            // With openRegisterUrlInMainWebView false, login opens a new LogInScreen; with true,
            // the loginUrl property is loaded in the main browser instead.
            if (shouldOpenInNativeLoginForm()) {
                new LogInScreen(screen, parent, name, getLogString(), true).show();
            } else {
                loadUrlInMainBrowser(context, FcmsProperties.getInstance().getString("loginUrl"));
            }
        });
        logoutRegister.setOnClickListener(v -> {
            if (shouldOpenInNativeLoginForm()) {
                // Same switch as for login, using RegistrationScreen or the registerUrl property.
                new RegistrationScreen(screen, parent, name, getRegString(), true).show();
            } else {
                loadUrlInMainBrowser(context, FcmsProperties.getInstance().getString("registerUrl"));
            }
        });
        logoutPassword.setOnClickListener(v -> {
            if (shouldOpenInNativeLoginForm()) {
                // Same switch again, using PasswordScreen or the passwordLostUrl property.
                new PasswordScreen(screen, parent, name, getPassString(), true).show();
            } else {
                loadUrlInMainBrowser(context, FcmsProperties.getInstance().getString("passwordLostUrl"));
            }
        });
    }

    /**
     * Although the property is named for registration, it governs all three buttons; true sends
     * them to the main browser.
     */
    private boolean shouldOpenInNativeLoginForm() {
        return !FcmsProperties.getInstance().getBool("openRegisterUrlInMainWebView");
    }

    @Override
    protected void addEventOnBack() {
        if (getBackButton() != null) {
            getBackButton().setOnClickListener(v -> {
                // Back only hides the whole layer.
                screen.hide();
            });
        }
    }
}
