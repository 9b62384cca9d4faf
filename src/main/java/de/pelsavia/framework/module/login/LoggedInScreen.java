/*
 * Shows the logged-in state of the login layer: a label that joins a localized prefix with the
 * username, a logout button and an optional user-account button. The layout is built in initLayout
 * and added to parent. Logout is delegated to the LoginLayerHandler, and the account button opens
 * a UserAccountScreen for the same username.
 */
package de.pelsavia.framework.module.login;

import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.webapp.fnp.R;

/**
 * is triggered, if user is logged in
 */
public class LoggedInScreen extends Screen {

    private String logTxt = "";
    private String username = null;

    protected LoggedInScreen(LoginLayerHandler screen, ViewGroup parent, String userdataString, String name, boolean backbtn, String username) {
        super(screen, parent, userdataString, name, backbtn);
        this.username = username;
        // The label prefix is read from resources here, so context must already be set once the
        // superclass constructor returns.
        this.logTxt = context.getResources().getString(R.string.login_logged_in_txt);
    }


    protected void initLayout() {
        parent.addView(initLogLayout());
    }

    private ViewGroup initLogLayout() {
        ViewGroup main_login = inflateLayout(R.layout.login_screen_logged_in);
        AppCompatButton logoutButton = (AppCompatButton) main_login.findViewById(R.id.login_logged_in_logoutButton);
        AppCompatButton userAccount = (AppCompatButton) main_login.findViewById(R.id.login_logged_in_userAccout);

        // with the following property we can switch off the user account info button
        if (!FcmsProperties.getInstance().getBool("login.userAccountInfo")) {
            userAccount.setVisibility(View.GONE);
            // With the account button GONE, the logout button is re-anchored below the label text
            // in the RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logoutButton.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.login_logged_in_asText);
            logoutButton.setLayoutParams(params);
        }

        TextView loggedInAs = (TextView) main_login.findViewById(R.id.login_logged_in_asText);
        // A single space joins prefix and username; a null username would show as the text "null".
        loggedInAs.setText(logTxt + " " + username);
        // Logout is left entirely to the layer handler.
        logoutButton.setOnClickListener(v -> screen.doLogout());
        // Each click creates a new account screen in this parent for the same username.
        userAccount.setOnClickListener(v -> new UserAccountScreen(screen, parent, name, getUserdataString(), true, username).show());
        return main_login;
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
