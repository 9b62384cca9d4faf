/*
 * Stores whether the user wants ePaper update pushes, as a string in the global shared
 * preferences; getUserState defaults to true while nothing has been stored.
 */
package de.pelsavia.framework.module.push.epaperupdate;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SharedPrefsController;

public class EpaperUpdateState extends BasicClass {

    public void setUserState(final boolean state) {
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.SETTINGS_EPAPER_UPDATE_USER_STATE, String.valueOf(state));
    }

    public boolean getUserState() {
        final String state = SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.SETTINGS_EPAPER_UPDATE_USER_STATE);
        // parseBoolean gives false for any text other than "true" (ignoring case), so only a
        // missing value yields the default true.
        return state == null ? true : Boolean.parseBoolean(state);
    }

}
