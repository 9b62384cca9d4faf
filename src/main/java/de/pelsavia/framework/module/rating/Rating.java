package de.pelsavia.framework.module.rating;

import android.content.Context;

import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.reminder.ReminderController;

/**
 * ermöglicht es den Nutzer auf den Bewertungsseite seines App Stores leiten zu lassen.
 */
public class Rating {

    /**
     * Diese Methode öffnet die Google Play Seite der App, damit der Nutzer diese Bewerten kann.
     *
     * @param context der Context
     */
    public static void openGooglePlayToRate(Context context) {
        // Only the Google Play page is opened; this class adds nothing beyond delegating to
        // BaseActivity.
        BaseActivity.openGooglePlay(context);
    }


    /**
     * Entries from this class are logged under the ReminderController logger, the same one Timer
     * uses.
     */
    private static Logger getLogger() {
        return Logger.getLogger(ReminderController.class);
    }
}
