package de.pelsavia.framework.utility.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Warte-Dialog mit Titel und Text, den die Activities bei längeren Vorgängen einblenden.
 * Muss auf dem UI-Thread bedient werden.
 */
public class BaseProgressDialog extends BasicClass {

    private final Context context;
    private final ProgressDialog dialog;

    public BaseProgressDialog(Context context, String title, String message) {
        this.context = context;
        dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
    }

    public void showProgressDialog() {
        // Eine beendete Activity kann keinen Dialog mehr anzeigen.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            getLogger().debug("Activity wird beendet, daher kein Warte-Dialog");
        } else if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hideProgressDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
