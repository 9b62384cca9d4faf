/*
 * Keeps the id of the open ePaper in the global shared preferences under CURRENTEPAPER, so every
 * instance sees the same value. clear stores an empty string, which isOpen treats like a missing
 * value.
 */
package de.pelsavia.framework.module.push.epaperupdate;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;

public class CurrentEpaper extends BasicClass {

    public boolean isOpen() {
        final String curr = get();
        return (curr != null && !curr.isEmpty());
    }

    public void set(final String ePaperId) {
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.CURRENTEPAPER, ePaperId);
    }

    public void clear() {
        set("");
    }

    public String get() {
        return SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.CURRENTEPAPER);
    }
}
