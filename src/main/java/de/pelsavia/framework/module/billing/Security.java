package de.pelsavia.framework.module.billing;

import android.text.TextUtils;
import android.util.Base64;

import de.pelsavia.framework.core.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Prüft die Signatur der Kaufdaten, die der in-App-Billing-Dienst liefert, mit dem öffentlichen
 * Schlüssel der App (RSA, SHA1).
 */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @param base64PublicKey der Base64-kodierte öffentliche Schlüssel (X.509)
     * @param signedData      die Kaufdaten, genau wie empfangen
     * @param signature       die Base64-kodierte Signatur
     * @return true nur, wenn die Signatur zu den Daten und dem Schlüssel passt
     */
    public static boolean verifyPurchase(final String base64PublicKey, final String signedData, final String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            getLogger().panic("Kaufdaten nicht prüfbar: Schlüssel, Daten oder Signatur fehlen");
            return false;
        }
        try {
            final byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            final PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            final Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            final boolean verified = verifier.verify(Base64.decode(signature, Base64.DEFAULT));
            if (!verified) {
                getLogger().panic("Die Signatur der Kaufdaten passt nicht");
            }
            return verified;
        }
        catch (final Exception e) {
            getLogger().panic(e);
            return false;
        }
    }

    private static Logger getLogger() {
        return Logger.getLogger(Security.class);
    }
}
