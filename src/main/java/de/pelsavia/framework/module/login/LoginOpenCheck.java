/*
 * Session callback built by LoginLayerHandler for its fetch and logout requests, turning
 * SessionWebService results into overlay actions. A null fetch result is treated as offline and
 * only shows a toast. Otherwise the nested data, customer, data, login value chooses
 * LoggedInScreen when present or LoggedOffScreen when null, both rendered into the handler's
 * content container. Login and logout both hide the overlay, and logout also reports false through
 * the handler's callback.
 */
package de.pelsavia.framework.module.login;

import android.content.Context;
import android.widget.Toast;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.session.ISessionCallback;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.webapp.fnp.R;

import java.util.Map;

/**
 *
 * Überprüft beim Öffne-Vorgang, ob der Login-Screen angezeigt werden soll.
 *
 */
public class LoginOpenCheck extends BasicClass implements ISessionCallback {

    private Context context = null;
    private LoginLayerHandler handler = null;

    protected LoginOpenCheck(Context context, LoginLayerHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void fetched(Map result) {
        if (result == null) {
            getLogger().error("Das Gerät ist offline, keine Login-Layer anzeigen.");
            SystemInterface.showToast(context, context.getResources().getString(R.string.login_error_no_internet), Toast.LENGTH_SHORT);
        } else {
            Logger.getLogger(LoginLayerHandler.class).info(result);

            // Reads result["data"]["customer"]["data"]["login"]; when this yields null the user is
            // treated as logged out.
            String login = UtilsMap.getString("data", "customer", "data", "login", result);
            // The user-data label becomes the new screen's name, with an empty back label and
            // isBack set to true.
            String name = context.getResources().getString(R.string.login_userdata);

            if (login == null) {
                new LoggedOffScreen(handler, handler.getLoginContent(), "", name, true).show();
            } else {
                new LoggedInScreen(handler, handler.getLoginContent(), "", name, true, login).show();
            }
        }
    }

    @Override
    public void loggedIn() {
        handler.hide();
    }

    @Override
    public void loggedOut() {
        handler.hide();
        SystemInterface.showToast(context, context.getResources().getString(R.string.login_successfully_loggedOut), Toast.LENGTH_SHORT);
        handler.informAboutLogState(false);
    }

    @Override
    public void loginError(String errorMessage) {
        // Errors are only logged; nothing is shown to the user here.
        getLogger().error(errorMessage);
    }
}
