package de.pelsavia.framework.module.reminder;

import android.content.Context;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.SharedPrefsController;

/**
 * Dieser Controller prueft oft genug ob man jemanden fragen soll ob er die App bewerten möchten.
 * <p/>
 * Dafür gelten folgende Regeln:<br>
 * <b>Der Reminder wird angezeigt, sofern...</b>
 * <ol>
 * <li>Beim Erststart ein Zeitstempel gesetzt wurde und min. x Tage vergangen sind.</li>
 * <li>Es x Mal onResume() in einer Activity aufgerufen wurde.</li>
 * </ol>
 * Nach einem Update der App werden Zeitstempel und Zähler zurückgesetzt.<br>
 * Bei der Dialaboption "erinnere mich später" wird ein Zeitstempel gesetzt
 * und danach nach einer eigenen Anzahl von Tagen erneut erinnert.
 */
public class ReminderController {

    /* Bei einem onActivityResult wird diese Variable auf true gesetzt.
     * Dadurch wird erkannt ob das onResume des Handlers von einer Subactivity kommt;
     * in diesem Fall wird nicht gezählt.
     */
    private static boolean isResumingFromSubActivity = false;


    // ################# public Methods
    /**
     * Überprüft ob eine Reminderaktion stattfinden sol.
     *
     * @param context der Context
     */
    public static void check(Context context) {
        // The gates run in a fixed order. The property switch, an open dialog and a sub-activity
        // return each end the check before anything is read or written.
        getLogger().debug("check()");

        if (context == null) {
            getLogger().panic("Fehler: context -> " + context);
        } else if (!FcmsProperties.getInstance().getBool("reminder")) {
            getLogger().debug("Reminder ist ausgeschaltet.");
        } else if (Layouthandler.isReminderShown()) {
            getLogger().debug("Es wird bereits der Bewertungsdialog angezeigt, mache nichts.");
        } else if (isResumingFromSubActivity) {
            getLogger().debug("das onResume kam von einer SubActivity, keine Zählung veranlassen.");
            // This is the only place the flag is cleared, and only once the earlier gates pass.
            // One onActivityResult() therefore skips exactly one counted check.
            isResumingFromSubActivity = false;
        } else {
            // The update check runs before isReminder(), so an update re-enables a reminder the
            // user had rated or declined.
            appUpdate(context);
            if (isReminder()) {
                // Without a stored timestamp, Timer.isTimeExpired() returns false. The first start
                // has to store one here before the time check.
                firstStart(context);
                // Either condition is enough. When the time has expired, || skips the counter
                // check.
                if (Timer.isTimeExpired() || OnResumeCounter.hasCounterReached(context)) {
                    showReminder(context);
                } else {
                    getLogger().debug("Die Zeitspanne ist noch nicht abgelaufen und der Counter ist noch nicht am Ziel - zeige keinen Reminder an.");
                }
            } else {
                getLogger().debug("der Reminder ist deaktiviert - daher nicht anzeigen und nichts machen.");
            }
        }
    }


    /**
     * Hiermit kann der Reminder deaktiviert bzw. reaktiviert werden.
     *
     * @param isEnabled der neue bool
     */
    public static void toogleReminder(boolean isEnabled) {
        getLogger().debug("toogleReminder(" + isEnabled + " )");
        SharedPrefsController shared = SharedPrefsController.getInstance();
        // The stored value is the enabled flag: "false" means disabled, whatever the key is
        // called. isReminder() reads it the same way.
        shared.writeValue(SharedPrefsController.GlobalePrefs.REMINDER_DISABLED, String.valueOf(isEnabled));
    }


    /**
     * Diese Methode erkennt, dass die Activity von einer SubActivity zurück kommt.
     * Sie muss in onActivityResult einer Activity mitaufgerufen werden,
     * damit das onResume einer Activity nach dem Zurückkommen von SubActivities nicht gezählt wird.
     */
    public static void onActivityResult() {
        // The flag takes effect only if this runs before the onResume that calls check().
        isResumingFromSubActivity = true;
    }



    // ############# Gates

    /**
     * Überprüft ob die App geupdated wurde und nimmt evt. nötige Anpassungen für den Reminder vor.
     */
    private static void appUpdate(Context context) {
        BuildInfo info = new BuildInfo();
        SharedPrefsController shared = SharedPrefsController.getInstance();

        String sharedVersionCode = shared.readValue(SharedPrefsController.GlobalePrefs.REMINDER_VERSIONCODE);

        // After an update, the timestamp, the counter, the enabled flag and remind-me mode all
        // start fresh, as on a first install.
        if (info.isAppUpdated(context, sharedVersionCode)) {
            getLogger().debug("Die App wurde geupdated, nehme Anapssungen für Reminder vor");
            /* setze neuen VersionsCode */
            saveVersionCode(context);

            /* setze Zeitstempel, Zähler und Modi zurück */
            Timer.setTime();
            OnResumeCounter.reset();
            toogleReminder(true);
            setRemindMeMode(false);
        }
    }

    /**
     * Überprüft ob es der erste Start der App ist und setzt dann Zeitstempel und Versionscode.
     */
    private static void firstStart(Context context) {
        // This runs only when neither a timestamp nor a version code is stored. Either one alone
        // marks the app as already started.
        if (!Timer.isTimeSet() && !isVersionCode()){
            getLogger().debug("es ist der Erststart, daher Timestamp, Versionscode setzen und Zähler erhöhen.");
            Timer.setTime();
            saveVersionCode(context);
        }
    }




    // ################# helper methods

    /**
     * Zeigt eine 'hätten wir dich gerne ein einmal schnell bewerten?' an.
     *
     * @param context der Context
     */
    private static void showReminder(Context context) {
        getLogger().debug("showReminder()");
        Layouthandler reminder = new Layouthandler(context);

        FcmsProperties props = FcmsProperties.getInstance();

        /* Fülle Anzeige mit Texten */
        String title = props.getString("reminder.dialogTitleText");
        String message = props.getString("reminder.dialogBodyText");
        reminder.setTitleAndMessage(title, message);

        /* erzeuge Buttons */
        String rate = props.getString("reminder.buttonRate");
        String remind = props.getString("reminder.buttonRemindMe");
        String cancel = props.getString("reminder.buttonCancel");
        reminder.createButtons(rate, remind, cancel);

        /* zeige Dialog */
        reminder.showReminderDialog();
    }


    /**
     * Überprüft ob der Reminder aktiv ist oder ob er nicht mehr angezeigt werden soll.
     *
     * @return ist der Reminder aktiviert?
     */
    protected static boolean isReminder() {
        getLogger().debug("isReminder()");
        SharedPrefsController shared = SharedPrefsController.getInstance();
        String result = shared.readValue(SharedPrefsController.GlobalePrefs.REMINDER_DISABLED);
        // A missing value counts as enabled. Boolean.parseBoolean returns false for any text
        // except "true" in any case, so every other stored text counts as disabled.
        return (result == null || Boolean.parseBoolean(result));
    }

    /**
     * Diese Methode setzt den aktuellen Versionscode der App, damit das Update registiert werden kann.
     */
    private static void saveVersionCode(Context context) {
        getLogger().debug("saveVersionCode()");

        BuildInfo info = new BuildInfo();
        SharedPrefsController shared = SharedPrefsController.getInstance();

        shared.writeValue(SharedPrefsController.GlobalePrefs.REMINDER_VERSIONCODE, String.valueOf(info.getVersionCode(context)));
    }

    /**
     * Überprüfe ob es bereits den Versionscode im Speicher gab.
     *
     * @return Gab es bereits einen gespeicherten Versionscode?
     */
    private static boolean isVersionCode() {
        getLogger().debug("isVersionCode()");

        SharedPrefsController shared = SharedPrefsController.getInstance();
        String prefsValue = shared.readValue(SharedPrefsController.GlobalePrefs.REMINDER_VERSIONCODE);

        // Only the presence of a version code counts here, not its value.
        return (prefsValue != null);
    }

    /**
     * Setzt den Modus, ob die User mit x Tagen Laufzeit die App beim Reminderdialog über die Funktion
     * "Erinnere mich später" gehen möchte.
     *
     * @param remindMeModusEnabled der ReminderMeModus
     */
    protected static void setRemindMeMode(boolean remindMeModusEnabled) {
        getLogger().debug("setRemindMeMode( " + remindMeModusEnabled + " )");
        SharedPrefsController shared = SharedPrefsController.getInstance();
        shared.writeValue(SharedPrefsController.GlobalePrefs.REMINDER_REMIND_ME_MODE, String.valueOf(remindMeModusEnabled));
    }

    protected static boolean isRemindMeMode() {
        getLogger().debug("isRemindMeMode()");
        SharedPrefsController shared = SharedPrefsController.getInstance();
        String result = shared.readValue(SharedPrefsController.GlobalePrefs.REMINDER_REMIND_ME_MODE);
        // A missing value means remind-me mode is off, so reminder.minimumDays applies.
        return (result != null && Boolean.parseBoolean(result));
    }

    private static Logger getLogger() {
        return Logger.getLogger(ReminderController.class);
    }
}
