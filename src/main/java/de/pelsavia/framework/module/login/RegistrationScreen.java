/*
 * Registration screen that either loads the registerUrl page in a web view or, when
 * shouldShowNativeForm returns true, builds a native form. The native OK button checks that all
 * four fields are filled and that both passwords match, showing a dialog for the first failed
 * check. Only when both checks pass does it call SessionWebService.registration, whose callback
 * toasts errors or, on login, toasts success and hides the whole overlay. Back navigation matches
 * the password screen, returning to the log-in or logged-off screen named by back.
 */
package de.pelsavia.framework.module.login;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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

public class RegistrationScreen extends WebViewScreen {

    protected RegistrationScreen(LoginLayerHandler screen, ViewGroup parent, String back, String name, boolean isBack) {
        super(screen, parent, back, name, isBack);
    }

    @Override
    protected void initLayout() {
        String regUrl = FcmsProperties.getInstance().getString("registerUrl");

        if (!shouldShowNativeForm(regUrl)) {
            initHtmlRegistrationUi(inspectUrl(regUrl), "registration");
        } else {
            initNativeRegistrationUi();
        }
    }

    private void initNativeRegistrationUi() {
        final Resources res = context.getResources();

        // The form is wired up completely before root is attached to parent at the end of this
        // method.
        final ViewGroup root = inflateLayout(R.layout.login_screen_registration);

        TextView view = (TextView) root.findViewById(R.id.login_registration_message);
        view.setText(root.getResources().getString(R.string.login_registration_text));

        final AppCompatEditText email = (AppCompatEditText) root.findViewById(R.id.login_registration_email_edit);
        final AppCompatEditText user = (AppCompatEditText) root.findViewById(R.id.login_registration_username_edit);
        final AppCompatEditText pwd = (AppCompatEditText) root.findViewById(R.id.login_registration_pass_edit);
        final AppCompatEditText pwdConfirm = (AppCompatEditText) root.findViewById(R.id.login_registration_pass_confirm_edit);

        setOnFocusChangedListener(email);
        setOnFocusChangedListener(user);
        setOnFocusChangedListener(pwd);
        setOnFocusChangedListener(pwdConfirm);

        AppCompatButton ok = (AppCompatButton) root.findViewById(R.id.login_registration_button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Text is taken exactly as typed without trimming, so a field holding only spaces
                // passes the emptiness check.
                String emailString = email.getText().toString();
                String userString = user.getText().toString();
                String pwdString = pwd.getText().toString();
                String pwdConfirmString = pwdConfirm.getText().toString();

                // Emptiness is checked first and equality second; an empty email combined with
                // mismatched passwords shows only the first dialog.
                boolean checked = checkRegistrationInputFields(emailString, userString, pwdString, pwdConfirmString);


                if (!checked) {
                    AlertDialogHandler.getSimpleAlertDialog(context, res.getString(R.string.login_registrationscreen_dialog_title), res.getString(R.string.login_registrationscreen_dialog_message), res.getString(R.string.login_registrationscreen_dialog_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    boolean pwdCheck = checkPassword(pwdString, pwdConfirmString);
                    if (!pwdCheck) {
                        AlertDialogHandler.getSimpleAlertDialog(context, res.getString(R.string.login_registrationscreen_dialog_password_title), res.getString(R.string.login_registrationscreen_dialog_password_message), res.getString(R.string.login_registrationscreen_dialog_password_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } else {
                        // Arguments go in the order user, password, email, which differs from the
                        // order of the fields on screen.
                        startRegistration(userString, pwdString, emailString);
                    }
                }
            }
        });

        parent.addView(root);
    }

    /**
     * No new thread is started here; the request runs on whatever thread calls startRegistration,
     * which from the OK button is the UI thread.
     */
    protected void startRegistration(String user, String pass, String email) {
        getLogger().debug("startRegistration");
        new SessionWebService(new ISessionCallback() {
            @Override
            public void loginError(String errorMessage) {
                // The server's message is shown unchanged in a long toast.
                SystemInterface.showToast(context, errorMessage, Toast.LENGTH_LONG);
            }

            @Override
            public void loggedOut() {
                // no-op
            }

            @Override
            public void loggedIn() {
                SystemInterface.showToast(context, context.getResources().getString(R.string.login_registration_successfully_loggedIn), Toast.LENGTH_LONG);
                // screen is the LoginLayerHandler, so a successful registration closes the whole
                // overlay; informAboutLogState is not called on this path.
                screen.hide();
            }

            @Override
            public void fetched(Map result) {
                // no-op
            }
        }).registration(user, pass, email);

    }

    /**
     * Returns false if any of the four values is null or empty; for example ("a@b", "u", "p", "")
     * gives false.
     */
    private boolean checkRegistrationInputFields(String email, String user, String pass, String passConfirm) {
        boolean check = true;
        if (email == null || email.isEmpty() || user == null || user.isEmpty() || pass == null || pass.isEmpty() || passConfirm == null || passConfirm.isEmpty()) {
            check = false;
        }
        return check;
    }

    private boolean checkPassword(String pass, String passConfirm) {
        // Exact, case-sensitive comparison, so "Secret" and "secret" fail; pass is non-null here
        // because the emptiness check ran first.
        boolean isEqual = pass.equals(passConfirm);
        return isEqual;
    }

    @Override
    protected void addEventOnBack() {
        if (getBackButton() != null) {
            getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    destroyWebViewWrapper();
                    // Same back-navigation rule as the password screen: only the log-in or
                    // user-data label opens a screen.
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
    protected static class RegistrationScreenJavascriptInterface extends BaseJavascriptInterface {

        public RegistrationScreenJavascriptInterface(final FcmsBrowser webView) {
            super(webView);
        }

    }
}
