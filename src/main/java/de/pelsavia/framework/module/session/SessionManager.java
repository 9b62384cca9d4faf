/*
 * Reacts to InspectCookieState by reading the WebView cookies for the base domain and letting
 * CookieStateInspector fire LoggedIn or LoggedOut on the same distributor; other events are
 * ignored.
 */
package de.pelsavia.framework.module.session;

import android.webkit.CookieManager;

import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;

public class SessionManager extends BasicClass {

    public void onSessionManagerEvent(IEventDistributor.Event event, IEventDistributor eventDistributor) {

        if(eventDistributor == null) {
            getLogger().panic("Fehler, konnte Distributor nicht verwenden.");
        } else {

            if (event == IEventDistributor.Event.InspectCookieState) {
                new CookieStateInspector().inspect(eventDistributor, CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme()));
            }
        }
    }
}
