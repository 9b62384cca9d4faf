package de.pelsavia.framework.utility.device;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Utility Class, Singleton Pattern
 * 
 * Enthält Informationen zum aktuellen Gerät
 */
public class Device extends BasicClass {

    private static Device instance = null;

    private boolean isSmartphone = false;

    private boolean isLandscape = false;

    private Device() {

    }

    public static Device getInstance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    /**
     * Density has to receive the metrics first, because checkDisplaySize reads them back from
     * Density.
     */
    public void init(DisplayMetrics metrics) {
        Density.getInstance().init(metrics);
        checkDisplaySize();
    }

    public boolean isSmartphone() {
        return isSmartphone;
    }

    /**
     * Any value other than ORIENTATION_LANDSCAPE, including undefined, is stored as portrait.
     */
    public void setOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            getLogger().debug("setze die aktuelle Ausrichtung LANDSCAPE");
        } else {
            isLandscape = false;
            getLogger().debug("setze die aktuelle Ausrichtung PORTRAIT");
        }
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    /**
     * Gibt, aus systemunabhaengiger Sicht, zurueck, ob es sich bei dem Geraet um ein Smartphone oder um ein Tablet handelt.
     *
     * @return String (Smartphone oder Tablet)
     */
    public String getDeviceTypeAsString() {
        return instance.isSmartphone ? "Smartphone" : "Tablet";
    }

    /**
     * Bestimmt anhand der Displaygröße, ob es sich um ein Smartphone handelt:
     * quadrierte Diagonale (in Zoll) unter 33 oder längere Seite unter 1024 Pixel.
     */
    public void checkDisplaySize() {
        DisplayMetrics metrics = Density.getInstance().getMetrics();
        // These are floating-point divisions, so inches keep their fractional part before squaring.
        // For example, 1920/480 = 4 and 1080/480 = 2.25 give 16 + 5.0625 = 21.0625. A densityDpi
        // of 0 yields an infinite or NaN value.
        double diagonale = Math.pow(((double) metrics.heightPixels / metrics.densityDpi), 2) + Math.pow(((double) metrics.widthPixels / metrics.densityDpi), 2);

        int laengereSeite = 0;
        if (metrics.heightPixels > metrics.widthPixels) {
            laengereSeite = metrics.heightPixels;
        } else {
            laengereSeite = metrics.widthPixels;
        }

        // Either condition alone is enough to classify the device as a smartphone.
        isSmartphone = (diagonale < 33) || (laengereSeite < 1024);
    }
}
