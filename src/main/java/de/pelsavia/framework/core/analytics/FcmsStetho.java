package de.pelsavia.framework.core.analytics;

import android.content.Context;

import com.facebook.stetho.Stetho;

import de.pelsavia.framework.core.Logger;

/**
 * Startet Stetho (Debugging über die Chrome DevTools); nur für Debug-Builds.
 */
public class FcmsStetho {

    public void init(Context context) {
        Logger.getLogger(FcmsStetho.class).debug("init Stetho");
        Stetho.initializeWithDefaults(context);
    }
}
