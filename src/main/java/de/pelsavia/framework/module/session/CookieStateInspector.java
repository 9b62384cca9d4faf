package de.pelsavia.framework.module.session;

import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.utility.BasicClass;

public class CookieStateInspector extends BasicClass {

    /**
     * Fires exactly one of LoggedIn or LoggedOut per call. A null distributor is only logged, and
     * no event fires.
     */
    public void inspect(IEventDistributor distributor, String cookieString) {

        if(distributor == null) {
            getLogger().error("Konnte die Cookie-Inspektion nicht starten, da distributor -> " + distributor);
            return;
        }

        if(isLoggedIn(cookieString)) {
            distributor.triggerEvent(IEventDistributor.Event.LoggedIn);
        } else {
            distributor.triggerEvent(IEventDistributor.Event.LoggedOut);
        }
    }

    /**
     * Prüft ob ein Benutzer eingeloggt ist!
     *
     * @param cookieString        Der Cookie-String, anhand diesem geprüft wird!
     * @return true wenn eingeloggt, false wenn nicht eingeloggt!
     */
    public boolean isLoggedIn(String cookieString) {

        if(cookieString == null || cookieString.isEmpty()) {
            return false;
        }

        // Case-sensitive substring match anywhere in the string, so the marker counts whether it
        // appears in a cookie name or in a value.
        if(cookieString.contains("fCMSaUTh")) {
            return true;
        }

        return false;
    }
}
