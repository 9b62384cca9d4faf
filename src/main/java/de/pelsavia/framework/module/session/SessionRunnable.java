package de.pelsavia.framework.module.session;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.utility.BasicClass;

/**
 * Frischt die Nutzer-Session in festen Abständen auf, solange das Gerät online und der Nutzer
 * eingeloggt ist. Läuft endlos in einem eigenen Thread (gestartet vom ApplicationWrapper).
 */
public class SessionRunnable extends BasicClass implements Runnable {

    /**
     * Abstand zwischen zwei Aktualisierungen: 10 Minuten (es gibt keinen Config-Wert dafür).
     */
    private static final long REFRESH_INTERVAL = 1000 * 60 * 10;

    @Override
    public void run() {
        while (true) {
            if (GlobalState.getInstance().isOnline() && GlobalState.getInstance().isLogged()) {
                getLogger().info("Frische die Session auf.");
                new SessionWebService(null).refreshSession();
            } else {
                getLogger().debug("Kein Session-Refresh: offline oder nicht eingeloggt.");
            }
            try {
                Thread.sleep(REFRESH_INTERVAL);
            } catch (InterruptedException e) {
                getLogger().debug("SessionRunnable wurde beendet.");
                return;
            }
        }
    }
}
