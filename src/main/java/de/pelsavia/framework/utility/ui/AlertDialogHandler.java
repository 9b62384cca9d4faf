/*
 * Builds themed AlertDialogs with one or two buttons and colours their buttons once the dialog is
 * shown. getSimpleAlertDialog passes null dismiss text and listener to getExtendedAlertDialog.
 * That method creates the builder through UiHelperClass, fills the button slots, creates the
 * dialog and then lets setTextColorOnDialogButtons register a show listener on it.
 */
package de.pelsavia.framework.utility.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.webapp.fnp.R;

/**
 * Klasse, um AlertDialoge anzuzeigen.
 */
public class AlertDialogHandler {

	private AlertDialogHandler() {
		//deny creation
	}

	/**
	 * Liefert einen Dialog mit nur einem Button zurück.
     * @return AlertDialog
     */
	public static AlertDialog getSimpleAlertDialog(Context context, String title, String message, String applyButton, DialogInterface.OnClickListener okButtonClickListener) {
		return getExtendedAlertDialog(context, title, message, applyButton, null, okButtonClickListener, null);
	}

	public static AlertDialog getExtendedAlertDialog(Context context, String title, String message, String applyButton, String dismissButton, DialogInterface.OnClickListener applyButtonClickListener, DialogInterface.OnClickListener dismissButtonClickListener) {
		AlertDialog.Builder builder = new UiHelperClass().getAlertDialogBuilder(context, R.style.Theme_MaterialDialog);

		builder.setTitle(title);
		builder.setMessage(message);


		/** Setzt die Buttons in den Dialog */
		if ((dismissButton == null) && (dismissButtonClickListener == null)) {
			builder.setPositiveButton(applyButton, applyButtonClickListener);
		} else {
			builder.setNegativeButton(applyButton, applyButtonClickListener);
			builder.setPositiveButton(dismissButton, dismissButtonClickListener);
		}

		AlertDialog dialog = builder.create();
		setTextColorOnDialogButtons(dialog);

		return dialog;
	}

	public static void setTextColorOnDialogButtons(AlertDialog d) {

		if (d == null) {
			Logger.getLogger(AlertDialogHandler.class).panic("Konnte für den Dialog " + d + " keine Farbe auf dem Button setzen");
		} else {
			// The colour is set in the show listener, by which point getButton can return the
			// created button views. Setting it replaces any show listener registered earlier on
			// this dialog.
			d.setOnShowListener((dialog) -> {
                // The loop runs from BUTTON_NEUTRAL (-3) through BUTTON_NEGATIVE (-2) to
                // BUTTON_POSITIVE (-1). Slots that were never set return null and are skipped.
                for (int buttonId = DialogInterface.BUTTON_NEUTRAL; buttonId <= DialogInterface.BUTTON_POSITIVE; buttonId++) {
                    Button b = d.getButton(buttonId);
                    if (b != null) {
                        b.setTextColor(new UiHelperClass().getColor(d.getContext(), R.color.mainColor));
                    }
                }
            });
		}
	}


}
