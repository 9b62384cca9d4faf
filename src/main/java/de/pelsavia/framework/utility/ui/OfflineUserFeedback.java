package de.pelsavia.framework.utility.ui;

import android.content.Context;
import android.widget.Toast;

import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.fnp.R;

/**
 * Hält Methoden, um den User zu informieren, dass das Gerät offline ist.
 */
public class OfflineUserFeedback {

    /**
     * toasted dem User einen Hinweis.
     * @param context Context für Ressourcen und Toast
     */
	public static void show(Context context) {
		// A null context is ignored without feedback. Otherwise a short toast shows the offline
		// message.
		if (context != null) {
            SystemInterface.showToast(context, context.getResources().getString(R.string.feedback_user_offline),
                    Toast.LENGTH_SHORT);
        }
	}
}
