package de.pelsavia.framework.module.session;

import java.util.Map;

/**
 * Rückmeldungen des SessionWebService: Session-Daten, Login, Logout und Fehler.
 */
public interface ISessionCallback {

    void fetched(Map result);

    void loggedIn();

    void loggedOut();

    void loginError(String errorMessage);
}
