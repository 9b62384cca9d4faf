/*
 * Runs a background thread that, while online, asks the web service for the topic article count
 * every minute and writes it to the bottom menu. start first stops any earlier worker of this
 * instance; stop clears the flag and interrupts the sleep.
 */
package de.pelsavia.framework.module.customertopic;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.view.general.IMenuView;
import de.pelsavia.framework.utility.BasicClass;

/**
 * Holt, solange er läuft, jede Minute die Anzahl der Themen-Artikel und setzt sie im Bottom-Menü.
 * Gestartet in onResume des MainBrowsers, gestoppt in onPause.
 */
public class CustomerTopicRefresher extends BasicClass {

    /**
     * One minute in milliseconds: 1000 × 60 = 60000.
     */
    private static final long REFRESH_INTERVAL = 1000 * 60;

    private volatile boolean running = false;
    private Thread worker = null;

    public void start(final IMenuView menu) {
        if (menu == null) {
            getLogger().panic("Kein CustomerTopicRefresher ohne Menü");
            return;
        }
        stop();
        running = true;
        worker = new Thread(() -> {
            while (running) {
                if (GlobalState.getInstance().isOnline()) {
                    new CustomerTopicWebService().getCount(topic -> {
                        // The count arrives asynchronously; checking running again drops results
                        // that arrive after stop.
                        if (running) {
                            menu.adjustCustomerType(MenuType.menuBottom, topic.getTopicCount("Article"));
                        }
                    });
                }
                try {
                    Thread.sleep(REFRESH_INTERVAL);
                } catch (InterruptedException e) {
                    getLogger().debug("CustomerTopicRefresher wurde gestoppt.");
                    return;
                }
            }
        });
        worker.start();
    }

    public void stop() {
        running = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }
}
