/*
 * Privacy dialog for the SZM measurement, with the consent flag kept in shared preferences. show
 * builds the checkbox from the stored flag. Each toggle first writes the new value and then starts
 * or terminates SzmTracker. SzmTracker itself reads userAllowsTracking before opening a session or
 * logging.
 */
package de.pelsavia.framework.module.tracking.szm;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.widget.CompoundButton;

import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.fnp.R;

public class SzmDataPrivacyDialog {

    private Context context = null;


    public SzmDataPrivacyDialog(Context context) {
        this.context = context;
    }


    /**
     * Shows the stored choice in a checkbox; each change is stored and applied at once.
     */
    public void show() {
        AppCompatCheckBox checkbox = new AppCompatCheckBox(context);
        checkbox.setText("Anonyme Reichweitenmessung erlauben");
        checkbox.setChecked(userAllowsTracking());
        // The lambda captures the checkbox so the handler can read its current state again.
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(checkbox, buttonView, isChecked));
        AlertDialog dialog = new UiHelperClass().getAlertDialogBuilder(context, R.style.Theme_MaterialDialog)
                .setTitle("Datenschutz")
                .setMessage("Zur Messung der Reichweite übermittelt die App anonyme Nutzungsdaten.")
                .setView(checkbox)
                .setPositiveButton("OK", (d, which) -> d.dismiss())
                .create();
        AlertDialogHandler.setTextColorOnDialogButtons(dialog);
        dialog.show();
    }


    private void onCheckChanged(AppCompatCheckBox checkbox, CompoundButton buttonView, boolean isChecked) {
        evalTrackingState(checkbox);
    }


    /**
     * Storing must come before changeTrackingMode. SzmTracker.start checks userAllowsTracking from
     * the preferences, so in the reverse order turning tracking on would still read the old false
     * and open no session.
     */
    private void evalTrackingState(AppCompatCheckBox checkbox) {
        boolean isChecked = checkbox.isChecked();
        storeValueOfUser(isChecked);
        changeTrackingMode(isChecked);
    }


    /**
     * No stored value counts as consent, so tracking is on until the user unticks the box. Any
     * other stored text goes through Boolean.parseBoolean: only "true" in any letter case gives
     * true, and every other string gives false.
     */
    protected static boolean userAllowsTracking() {
        String result = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.DATA_TRACKING);

        if (result == null) {
            return true;
        } else {
            return Boolean.parseBoolean(result);
        }
    }


    private void storeValueOfUser(boolean trackingIsAllowed) {
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.DATA_TRACKING, String.valueOf(trackingIsAllowed));
    }


    /**
     * Ticking the box again runs the whole session initialisation again through start.
     */
    private void changeTrackingMode(boolean trackingIsAllowed) {
        if (trackingIsAllowed) {
            SzmTracker.getInstance().start();
        } else {
            SzmTracker.getInstance().terminate();
        }
    }
}
