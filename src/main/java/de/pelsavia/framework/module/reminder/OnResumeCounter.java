package de.pelsavia.framework.module.reminder;

import android.content.Context;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.SharedPrefsController;

/**
 * Zählt die gezählten onResume-Aufrufe unter REMINDER_OPENINGS. Ab "reminder.minimumOpenings"
 * Aufrufen ist das Ziel erreicht; fehlt der Wert (oder ist er 0 oder kleiner), zählt nur die Zeit.
 */
public class OnResumeCounter {

    /**
     * Setzt den Zähler auf 0 zurück.
     */
    protected static void reset() {
        getLogger().debug("reset()");
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.REMINDER_OPENINGS, "0");
    }

    /**
     * Erhöht den Zähler um eins und prüft, ob die nötige Anzahl an Aufrufen erreicht ist.
     *
     * @param context der Context
     * @return true, wenn der Zähler das Ziel erreicht hat
     */
    protected static boolean hasCounterReached(Context context) {
        SharedPrefsController shared = SharedPrefsController.getInstance();
        int openings = 0;
        try {
            String stored = shared.readValue(SharedPrefsController.GlobalePrefs.REMINDER_OPENINGS);
            openings = (stored == null) ? 0 : Integer.parseInt(stored);
        } catch (NumberFormatException e) {
            getLogger().error(e);
        }
        openings++;
        shared.writeValue(SharedPrefsController.GlobalePrefs.REMINDER_OPENINGS, String.valueOf(openings));

        int minimum = FcmsProperties.getInstance().getInt("reminder.minimumOpenings");
        boolean reached = minimum > 0 && openings >= minimum;
        getLogger().debug("Zähler: " + openings + " von " + minimum + ", erreicht: " + reached);
        return reached;
    }

    private static Logger getLogger() {
        return Logger.getLogger(OnResumeCounter.class);
    }
}
