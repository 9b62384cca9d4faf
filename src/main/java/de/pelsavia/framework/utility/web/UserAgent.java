/*
 * Builds the app's user-agent string from a lazily created single instance. setDefaultUserAgent
 * and setBuildVersionCode store values in that instance, and they must run before getUserAgent;
 * otherwise getUserAgent uses "" and 0. getUserAgent combines the stored values with the fixed
 * version, the display metrics, the OS release, the device model and the device type.
 */
package de.pelsavia.framework.utility.web;

import android.os.Build;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.device.Density;
import de.pelsavia.framework.utility.device.Device;

/**
 * UserAgent
 *
 * Erzeugt den UserAgent String der App.
 *
 */
public class UserAgent extends BasicClass {

    private static UserAgent instance = null;

    /**
     * Fixed user-agent version passed to createWebAppUserAgent on every call.
     */
    private final String useragentVersion = "10.0";

    private String defaultUserAgent = "";
    private int buildVersionCode;

    private UserAgent() {
        // Verhindert eine Instanziierung der Klasse von außen
    }

    public static UserAgent getInstance() {
        if (instance == null) {
            instance = new UserAgent();
        }

        return instance;
    }

    /**
     * getUserAgent
     *
     * Gibt User Agent zurück
     */
    public String getUserAgent() {
        String fcmsUserAgent = FcmsUri.createWebAppUserAgent(
            this.defaultUserAgent,
            Density.getInstance().getMetrics(),
            this.useragentVersion,
            this.buildVersionCode,
            Build.VERSION.RELEASE,
            Build.MODEL.toString(),
            Device.getInstance().getDeviceTypeAsString()
        );

        return fcmsUserAgent;
    }



    public void setDefaultUserAgent(String defaultUserAgent) {
        // Writes through the static instance, which is the same object as this, since the private
        // constructor is only called from getInstance.
        UserAgent.instance.defaultUserAgent = defaultUserAgent;
    }

    public void setBuildVersionCode(int buildVersionCode) {
        UserAgent.instance.buildVersionCode = buildVersionCode;
    }

    /**
     * Holt den Gerätemodell-Namen
     */
    public String getModelName() {
        return android.os.Build.MODEL;
    }
}
