/*
 * Static entry points for Google Play in-app billing. initPurchase and finalizePurchase wrap their
 * arguments in a listener and hand it to ServiceConnection.runListener;
 * asyncWorkUnconsumedPurchases does the same on a background thread with
 * UnconsumedPruchaseListener, and destroy unbinds the shared connection. The response-code helpers
 * read the code the billing service puts into bundles and Intents. The remaining helpers check for
 * Google Play services, read the app's public key and normalise item types.
 */
package de.pelsavia.framework.module.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.common.GooglePlayServicesUtil;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.webapp.fnp.R;

/**
 * Enthält die wichtigsten Aufrufe, die mit dem in-App-Billing-Dienst in
 * Zusammenhang stehen.
 *
 */
public class Service {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * The buy flow is started with this request code, and isPurchaseActivityResult tests a
     * returned request code against it.
     */
    public static final int BILLING_ACTIVITY_REQUEST_CODE = 1001;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // STATIC #################################################################

    public static boolean isGooglePlayInstalled(final Context context) {
        boolean result = false;
        if (context == null) {
            getLogger().panic("Keine Prüfung, ob Google Play installiert, da context == null.");
            getLogger().info("Daher behandele Device, als ob kein Google Play installiert ist.");
        }
        else {
            int installed = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            // 0 is the success value of isGooglePlayServicesAvailable; any other status counts as
            // not installed.
            if (installed == 0) {
                result = true;
            }
            else {
                getLogger().info("Kein Google Play installiert.");
            }
        }
        return result;
    }

    public static void asyncWorkUnconsumedPurchases(final Context context) {
        Logger.getLogger(Service.class.getName()).debug("asyncWorkUnconsumedPurchases()");
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(final Context... args) {
                // The listener runs with the first Context passed to execute, off the main thread.
                ServiceConnection.runListener(args[0], new UnconsumedPruchaseListener());
                return null;
            }
        }.execute(context);
    }

    public static void initPurchase(final String productId, final String transactionId, final String type, final String callbackUrl,
                                    final Activity activity) {
        Logger.getLogger(Service.class.getName()).debug("initPurchase(" + productId + ", " + transactionId + ", " + type + ", " + callbackUrl + ")");
        PurchaseInitialisationListener listener = new PurchaseInitialisationListener(productId, transactionId, type, callbackUrl, activity);
        // The listener gets the application context, while the Activity itself is kept inside the
        // listener to launch the buy flow.
        ServiceConnection.runListener(activity.getApplicationContext(), listener);
    }

    public static void finalizePurchase(int requestCode, int resultCode, Intent data, final InAppCallbackData inAppCallbackData,
                                        final Context context) {
        // requestCode is only logged; it does not change what the listener does.
        Logger.getLogger(Service.class.getName()).debug("finalizePurchase(" + requestCode + ", " + resultCode + ")");
        PurchaseFinalizeListener listener = new PurchaseFinalizeListener(resultCode, data, inAppCallbackData);
        ServiceConnection.runListener(context, listener);
    }

    public static void destroy() {
        try {
            ServiceConnection.getInstance().unbind();
        }
        catch (UnsupportedOperationException e) {
            Logger.getLogger(Service.class.getName()).debug("Die ServiceConnection war nicht instanziiert, daher wurde auch kein unbind ausgeführt");
        }
    }

    public static boolean isPurchaseActivityResult(int requestCode) {
        return requestCode == Service.BILLING_ACTIVITY_REQUEST_CODE;
    }

    /**
     * Holt den Responsecode aus dem übergebenen Bundle
     */
    public static int getResponseCodeFromBundle(final Bundle bundle) {
        return getResponseCode(bundle.get(Service.RESPONSE_CODE));
    }

    /**
     * Holt den Responsecode aus dem übergebenen Intent.
     */
    public static int getResponseCodeFromIntent(final Intent intent) {
        // The code is read from the Intent's extras, so a missing extra reaches getResponseCode as
        // null.
        return getResponseCode(intent.getExtras().get(Service.RESPONSE_CODE));
    }

    private static int getResponseCode(final Object responseCodeObject) {
        int result;

        if (responseCodeObject == null) {
            // A missing code counts as OK (0).
            result = Service.BILLING_RESPONSE_RESULT_OK;
        }
        else {
            if (responseCodeObject instanceof Integer) {
                result = (int) responseCodeObject;
            }
            else if (responseCodeObject instanceof Long) {
                // Unboxes the Long, then narrows it to int; e.g. 7L gives 7. Any type other than
                // Integer or Long throws.
                result = (int) (long) (Long) responseCodeObject;
            }
            else {
                throw new RuntimeException("Unexpected type for bundle response code: " + responseCodeObject.getClass().getName());
            }
        }
        return result;
    }

    /**
     * Holt den eigenen PublicKey aus den Resourcen.
     */
    public static String getPublicKeyString(final Context context) {
        String publicKeyString;
        if (context == null) {
            getLogger().panic("Konnte den Lizenzschlüssel nicht auslesen.");
            // Without a context the failure is logged and an empty key string is returned.
            publicKeyString = "";
        }
        else {
            publicKeyString = context.getResources().getString(R.string.public_licence_key);
        }
        return publicKeyString;
    }

    /**
     * Translates a queryParameter to an item_type constant for the GooglePlayServices API.
     * @param queryParameter either "inapp" or "subs"
     * @return "inapp" or "subs" - in exact this case sensitive spelling
     */
    public static @Nullable String getItemType(@Nullable final String queryParameter) {
        String result = null;
        if (queryParameter != null && !queryParameter.isEmpty()) {
            // Any non-empty value other than "inapp" in any case maps to "subs": "INAPP" gives
            // "inapp", "subs" or "foo" give "subs", and null or "" give null.
            result = "inapp".equalsIgnoreCase(queryParameter) ? "inapp" : "subs";
        }
        return result;
    }

    private static Logger getLogger() {
        return Logger.getLogger(Service.class);
    }
}
