package de.pelsavia.framework.module.reminder;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.SharedPrefsController;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class Timer {

    /**
     * Setzt den aktuellen Zeitstempel in die SharedPreferenz, damit später Subtrahiert werden kann ob der Reminder angezeigt werden soll.
     */
    protected static void setTime() {
        getLogger().debug("setTime()");
        SharedPrefsController shared = SharedPrefsController.getInstance();
        long currentTime = Calendar.getInstance().getTimeInMillis();

        shared.writeValue(SharedPrefsController.GlobalePrefs.REMINDER_TIME, String.valueOf(currentTime));
    }

    /**
     * Ermittelt aus der SharedPreferenz, die vorher gespeichert wurde, den letzten Zeitstempel (long).
     * Wenn der Timestamp nicht gesetzt wurde (wenn es der Erststart ist) wird 0 zurückgegeben.
     *
     * @return der Zeitstempel
     */
    protected static long getTime() {
        SharedPrefsController shared = SharedPrefsController.getInstance();
        String time = shared.readValue(SharedPrefsController.GlobalePrefs.REMINDER_TIME);
        // 0 stands for "not set". Long.parseLong throws NumberFormatException if the stored text
        // is not a number.
        return (time == null) ? 0 : Long.parseLong(time);
    }

    /**
     * Diese Methode überprüft ob bereits ein Zeitstempel gesetzt wurde.
     *
     * @return Wenn der Timestamp gesetzt wurde, true für ja, sonst false
     */
    protected static boolean isTimeSet() {
        getLogger().debug("isTime()");
        // A stored timestamp of 0 is treated the same as a missing one.
        return getTime() != 0;
    }

    /**
     * Diese Methode überprüft ob die Zeit seit dem Letzten setzten der Zeit abgelaufen ist.
     * Sie nimmt die Anzahl der Tage, nach denen man erinnert werden möchte,
     * falls der Button "Erinnere mich später" verwendet wurde.
     *
     * @return Wenn die Zeit abgelaufen ist, true für ja, sonst false
     */
    protected static boolean isTimeExpired() {
        int days;

        SharedPrefsController shared = SharedPrefsController.getInstance();
        String result = shared.readValue(SharedPrefsController.GlobalePrefs.REMINDER_TIME);
        long timeInPrefs;

        /* Wenn die Zeit noch nicht gesetzt wurde, ist es der Erststart. */
        if (result == null){
            getLogger().debug("Es ist der Erststart, daher ist die Zeit noch nicht abgelaufen.");
            // Without a timestamp the time gate stays closed, and only the resume counter can
            // trigger the dialog.
            return false;
        } else {
            timeInPrefs = Long.parseLong(result);
            long currentTime = Calendar.getInstance().getTimeInMillis();

            /* im erinnere-mich-später Modus wird nach x Tagen erinnert*/
            if (ReminderController.isRemindMeMode()) {
                days = FcmsProperties.getInstance().getInt("reminder.daysUntilRemind");
            } else {
                days = FcmsProperties.getInstance().getInt("reminder.minimumDays");
            }

            // Example: 14 days converts to 14 × 86,400,000 = 1,209,600,000 ms.
            long timeSpread = TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS);
            // The comparison is strict, so a check landing exactly on the boundary is not yet
            // expired. A clock set back in time delays expiry.
            boolean isTimeExpired = (timeInPrefs + timeSpread < currentTime);

            getLogger().debug("Zeit war abgelaufen: " + isTimeExpired);

            return timeInPrefs + timeSpread < currentTime;
        }
    }

    private static Logger getLogger() {
        return Logger.getLogger(ReminderController.class);
    }
}
