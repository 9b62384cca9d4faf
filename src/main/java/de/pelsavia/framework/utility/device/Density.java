package de.pelsavia.framework.utility.device;

import android.util.DisplayMetrics;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Utility Class, Singleton Pattern
 * 
 * Enthält Informationen zur Density des aktuellen Bildschirms und
 * bereitet soweit auf, dass Methoden breit verwendet werden können.
 */
public class Density extends BasicClass {

    public final static String DEFAULT = "mdpi";

    /** Anmerkung zu Bildschirm-Auflösung in density:
     * Die density ist wie folgt auf die dpi gemappt:
     * ldpi		0.75			120	
     * mdpi		1.0 (baseline)	160
     * hdpi		1.5				240
     * xhdpi	2.0				320
     * xxhdpi	3.0				480
     * xxxhdpi	4.0				640
     */

    public final static String LDPI = "ldpi";
    public final static String MDPI = "mdpi";
    public final static String HDPI = "hdpi";
    public final static String XHDPI = "xhdpi";
    public final static String XXHDPI = "xxhdpi";
    public final static String XXXHDPI = "xxxhdpi";


    private static Density instance = null;
    private String densityOfDevice = "";
    private DisplayMetrics metrics = null;

    private Density() {

    }

    public static Density getInstance() {
        if (instance == null) {
            instance = new Density();
        }
        return instance;
    }

    /**
     * Works on the singleton instance, so getInstance() must have run first. Call this before
     * getPixelAsIntBasedOnDensity, which reads metrics without a null check.
     */
    public void init(DisplayMetrics metrics) {
        instance.metrics = metrics;
        densityOfDevice();
    }

    /**
     * Ermittelt die Density des Gerätes und speichert sie intern ab. Darauf aufbauende Modulmethoden lassen sich dadurch beschleunigen.
     */
    private void densityOfDevice() {

        // Without metrics the device is treated as mdpi, the baseline density 1.0.
        if (metrics == null) {
            getLogger().panic("konnte keine Density ermitteln - setze Defaultwert");
            densityOfDevice = MDPI;
            return;
        }

        float den = metrics.density;
        // Each upper bound is inclusive: 1.3 gives hdpi, 2.0 gives xhdpi, and 2.625 gives xxhdpi.
        // Every value below 1, including 0, counts as ldpi.
        if (den < 1) {
            densityOfDevice = LDPI;
        } else if (den == 1.0) {
            densityOfDevice = MDPI;
        } else if ((den > 1.0) && (den <= 1.5)) {
            densityOfDevice = HDPI;
        } else if ((den > 1.5) && (den <= 2.0)) {
            densityOfDevice = XHDPI;
        } else if ((den > 2.0) && (den <= 3.0)) {
            densityOfDevice = XXHDPI;
        } else if (den > 3.0) {
            densityOfDevice = XXXHDPI;
        } else {
            // Reached only when den is NaN, because every comparison with NaN is false.
            densityOfDevice = MDPI;
        }

        getLogger().debug(String.valueOf(metrics.densityDpi));
        getLogger().debug(String.valueOf(den));
        getLogger().debug(String.valueOf(densityOfDevice));
    }

    /**
     * Gibt die Density des Gerätes zurück
     *
     * @return String mit der Density als Text
     */
    public String getDensityOfDevice() {
        // Before init the field is still empty, so callers get the mdpi default.
        if ("".equals(densityOfDevice)) {
            return MDPI;
        } else {
            return densityOfDevice;
        }
    }

    /**
     * Rechnet dp-Größen geräteabhängig um in px-Größen
     *
     * @param dp Größe in dp (density independent pixel) als double
     * @return int-Wert
     */
    public int getPixelAsIntBasedOnDensity(double dp) {
        // Adding 0.5 before the int cast rounds halves up for positive values. For example,
        // density 1.5 and 5 dp give 7.5 + 0.5 = 8 px.
        return (int) (metrics.density * dp + 0.5);
    }

    /**
     * Ermittelt den Skalierungsfaktor, den ein Thumbnail erhalten
     * soll, auf Grundlage der Density des Gerätes, auf dem die
     * App gerade läuft.
     *
     * @return float
     */
    public float getScaleFactorForThumbnail() {
        float factor = 1.0f;

        // getDensityOfDevice only ever returns one of the six constants. The 1.0 fallback and the
        // error log below therefore only apply if a new density name is added.
        String density = getDensityOfDevice();
        if (density.equals(LDPI)) {
            factor = 0.25f;
        } else if (density.equals(MDPI)) {
            factor = 0.5f;
        } else if (density.equals(HDPI)) {
            factor = 0.75f;
        } else if (density.equals(XHDPI)) {
            // xhdpi behält den Faktor 1.0
        } else if (density.equals(XXHDPI)) {
            factor = 1.5f;
        } else if (density.equals(XXXHDPI)) {
            factor = 2.0f;
        } else {
            getLogger().error("konnte nicht die Density ermitteln, gebe daher Default-Scale-Faktor zurück.");
        }

        return factor;
    }

    /**
     * Liefert die DisplayMetrics zurück.
     *
     * @return DisplayMetrics (android.util)
     */
    public DisplayMetrics getMetrics() {
        return metrics;
    }
}
