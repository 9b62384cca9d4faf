/*
 * Reads facts about the installed package and the running platform. It tells debug-signed builds
 * apart by the signing certificate, reads the version code and name, and compares the version code
 * against a reference value. It also checks the Android SDK level against given thresholds. Lookup
 * failures are logged and turned into fixed results: false, -1 or the empty string.
 */
package de.pelsavia.framework.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class BuildInfo extends BasicClass {

    /**
     * A build counts as debug when the subject name of its signing certificate starts with
     * "CN=Android Debug,", the name the SDK's debug keystore uses.
     */
    public boolean isDebug(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is examined.
            Signature raw = info.signatures[0];

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(raw.toByteArray()));

            final String ANDROID_DEBUG_DN = "CN=Android Debug,";

            boolean isDebug = cert.getSubjectX500Principal().getName().startsWith(ANDROID_DEBUG_DN);
            if (isDebug) return true;
        } catch (Exception e) {
            // Any failure, including a null context or missing signatures, is logged and gives
            // false.
            getLogger().error(e);
        }
        return false;
    }


    public int getVersionCode(Context context) {
        // -1 marks a failed lookup; isAppUpdated relies on this value.
        int versionCode = -1;
        if (context == null) {
            getLogger().panic("Fehler beim Abfragen des Versioncodes.");
        } else {
            try {
                PackageInfo packageInfo =
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException nnfe) {
                getLogger().panic(nnfe);
            }
        }
        return versionCode;
    }


    public String getVersionName(Context context) {
        // The empty string marks a failed lookup.
        String versionName = "";
        if (context == null) {
            getLogger().panic("Fehler beim Abfragen des Versionsnamen.");
        } else {
            try {
                PackageInfo packageInfo =
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException nfne) {
                getLogger().panic(nfne);
            }
        }
        return versionName;
    }


    /**
     * Returns true only when the installed version code is strictly greater than comparedValue.
     * With version code 42, "41" gives true, "42" and "43" give false.
     */
    public boolean isAppUpdated(Context context, String comparedValue) {
        getLogger().debug("isAppUpdated()");
        boolean result = false;
        if (context == null) {
            getLogger().panic("Prüfung auf App-Update konnte nicht durchgeführt werden. context -> " + context);
        } else {
            int versionCode = getVersionCode(context);

            if (versionCode == -1) {
                getLogger().panic("Prüfung auf App-Update konnte nicht durchgeführt werden. versionCode -> " + versionCode);
            } else {
                // Null or empty reference values give false.
                if (comparedValue == null || comparedValue.isEmpty()) {
                    result = false;

                } else {
                    // comparedValue must be a decimal integer string, or Integer.parseInt throws
                    // NumberFormatException out of this method.
                    int referenceValue = Integer.parseInt(comparedValue);

                    if (versionCode > referenceValue) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }


    public int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }


    /**
     * Strict comparison, so calling this with the running SDK level itself gives false.
     */
    public boolean isVersionLessThan(int lowerAndroidVersion) {
        if (getAndroidVersion() < lowerAndroidVersion) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Inclusive comparison, the exact complement of isVersionLessThan.
     */
    public boolean isVersionEqualsOrGreaterThan(int lowerAndroidVersion) {
        if (getAndroidVersion() >= lowerAndroidVersion) {
            return true;
        } else {
            return false;
        }
    }
}
