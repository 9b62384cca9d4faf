package de.pelsavia.framework.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Schaltet einen im Manifest deklarierten BroadcastReceiver ein oder aus.
 */
public class BroadCastReceiverConfigurator extends BasicClass {

    /**
     * Der Receiver wird aktiviert, sobald einer der Zustände true ist, sonst deaktiviert.
     *
     * @param states   Zustände der Features, die den Receiver brauchen (null zählt als false)
     * @param context  Context der App
     * @param receiver Klasse des Receivers
     */
    public void setStateOfBroadCastReceiver(Boolean[] states, Context context, Class<?> receiver) {
        if (context == null || receiver == null) {
            getLogger().panic("Konnte den BroadcastReceiver nicht setzen: context -> " + context + ", receiver -> " + receiver);
            return;
        }
        boolean enable = false;
        if (states != null) {
            for (Boolean state : states) {
                if (Boolean.TRUE.equals(state)) {
                    enable = true;
                }
            }
        }
        getLogger().debug("BroadcastReceiver " + receiver.getSimpleName() + " wird " + (enable ? "aktiviert" : "deaktiviert"));
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, receiver),
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
