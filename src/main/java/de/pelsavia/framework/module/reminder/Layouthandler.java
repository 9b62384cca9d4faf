package de.pelsavia.framework.module.reminder;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import de.pelsavia.framework.module.rating.Rating;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

/**
 * Diese Klasse kümmert sich um das Aufbereiten und Anzeigen des Bewertungsdialogs.
 */
public class Layouthandler extends BasicClass {

    /**
     * Kept static so the flag outlives any one Layouthandler instance. ReminderController.check
     * reads it so a second dialog is never stacked over an open one.
     */
    private static boolean isReminderShown = false;

    private Context context = null;

    private AlertDialog.Builder builder = null;


    /**
     * Erstellt ein neuen Reminder.
     *
     * @param context der Context
     */
    public Layouthandler(Context context) {
        if (context == null) {
            getLogger().panic("Konnte Reminder nicht erstellen. context -> " + context);
        } else {
            this.context = context;
            UiHelperClass aUi = new UiHelperClass();
            builder = aUi.getAlertDialogBuilder(context, R.style.Theme_MaterialDialog);
            init();
        }

    }

    /**
     * With cancelling off, Back or a tap outside cannot close the dialog. It closes only through
     * the three buttons, and each of them clears isReminderShown via hideReminderDialog.
     */
    private void init() {
        /* verhindere das abbrechen den Dialogs */
        builder.setCancelable(false);
    }


    /**
     * Setzt den Title und die Message des Reminder Dialogbenutzers.
     * @param title Titel
     * @param message Text
     */
    protected void setTitleAndMessage(String title, String message) {
        if (title == null || message == null) {
            getLogger().panic("Konnte Reminder nicht erstellen. title -> " + title + "; message -> " + message);
        } else {
            // Only null stops the dialog texts from being set. Empty strings are logged but still
            // applied.
            if (title.isEmpty() || message.isEmpty()) {
                getLogger().error("Ein Dialogstring war leer: title -> " + title + "; message -> " + message);
            }
            builder.setTitle(title);
            builder.setMessage(message);
        }
    }

    /**
     * Hier werden die Buttons mit den übergebenen Strings erzeugt.
     *  @param buttonRate Name des Buttons. zum Bewerten
     * @param buttonRemindMe Name des Buttons. für die Benutzung einmal später
     * @param buttonCancel Name des Buttons. für das Ablehnen
     */
    protected void createButtons(String buttonRate, String buttonRemindMe, String buttonCancel) {

        /* öffne Google Play und deaktiviere den Reminder */
        builder.setNegativeButton(buttonRate, (dialog, which) -> {
            // The rate action sits in the negative button slot and the cancel action in the
            // positive one.
            Rating.openGooglePlayToRate(context);
            hideReminderDialog(dialog);
            // Writing false keeps isReminder() false, so check never shows the dialog again until
            // an app update re-enables it.
            ReminderController.toogleReminder(false);
        });

        /* setze Zeitstempel neu, setze den Zähler zurück und aktiviere den Erinnerungsmodus */
        builder.setNeutralButton(buttonRemindMe, (dialog, which) -> {
            hideReminderDialog(dialog);
            // Restarting the timestamp and the counter together makes both conditions count from
            // this moment. Remind-me mode makes Timer use reminder.daysUntilRemind instead of
            // reminder.minimumDays.
            OnResumeCounter.reset();
            Timer.setTime();
            ReminderController.setRemindMeMode(true);
        });

        /* breche ab; deaktiviere reminder */
        builder.setPositiveButton(buttonCancel, (dialog, which) -> {
            hideReminderDialog(dialog);
            ReminderController.toogleReminder(false);
        });
    }


    /**
     * Zeigt den aufbereiteten Frage 'haben wir dich gerne', ob die Bewertungsfrage geöffnet werden soll
     */
    protected void showReminderDialog() {
        AlertDialog dialog = builder.create();
        AlertDialogHandler.setTextColorOnDialogButtons(dialog);
        dialog.show();
        // Clears the flag whenever the dialog window goes away, also when its activity is destroyed.
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                setReminderShown(false);
            }
        });
        // The flag is set only after show(), so a failing show() leaves it false.
        setReminderShown(true);
    }

    /**
     * Schließt den Dialog.
     *
     * @param dialog der Dialog
     */
    private void hideReminderDialog(DialogInterface dialog) {
        dialog.dismiss();
        setReminderShown(false);
    }

    private static void setReminderShown(boolean isReminderShown) {
        Layouthandler.isReminderShown = isReminderShown;
    }

    protected static boolean isReminderShown() {
        return isReminderShown;
    }

}
