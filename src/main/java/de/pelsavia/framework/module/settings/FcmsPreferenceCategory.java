package de.pelsavia.framework.module.settings;

import android.content.Context;
import android.preference.PreferenceCategory;

/**
 * Kategorie der Einstellungsseiten, die im Code (nicht per XML) angelegt wird.
 */
public class FcmsPreferenceCategory extends PreferenceCategory {

    public FcmsPreferenceCategory(Context context) {
        super(context);
    }
}
