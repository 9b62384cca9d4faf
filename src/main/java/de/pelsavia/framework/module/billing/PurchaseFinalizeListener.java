/*
 * Completes a purchase once the Google Play buy activity has returned, using that activity's
 * result code, result Intent and the callback data. onConnected reads the response code, purchase
 * JSON and signature from the Intent, builds a Purchase and checks the signature against the app's
 * public key. finalizePurchase then registers the purchase with the backend, consumes it if it is
 * an "inapp" item and loads the callback URL in the MainBrowserActivity. Failures are logged and
 * many are also shown as a toast.
 */
package de.pelsavia.framework.module.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SystemInterface;

public class PurchaseFinalizeListener extends BasicClass implements ServiceListener {
    private int resultCode;
    private Intent data;
    private InAppCallbackData inAppCallbackData;

    public PurchaseFinalizeListener(int resultCode, Intent data, final InAppCallbackData inAppCallbackData) {
        this.resultCode = resultCode;
        this.data = data;
        this.inAppCallbackData = inAppCallbackData;
    }

    @Override
    public void onConnectionError(int responseCode, Context context) {
        // On this path nothing is registered or consumed; the user only sees a toast.
        getLogger().panic("onConnectionError: responseCode -> " + responseCode + ", resultCode -> " + this.resultCode + ", context -> " + context);
        this.showToastMessage(context, "Fehler beim Abschluss des Kaufes.");
    }

    @Override
    public void onConnected(IInAppBillingService billingService, Context context) {
        if (this.data == null) {
            getLogger().panic("Intent data ist leer");
            return;
        }

        // A missing RESPONSE_CODE extra counts as OK, see Service.getResponseCode.
        final int responseCode = Service.getResponseCodeFromIntent(this.data);
        final String purchaseData = this.data.getStringExtra(Service.RESPONSE_INAPP_PURCHASE_DATA);
        final String signature = this.data.getStringExtra(Service.RESPONSE_INAPP_SIGNATURE);

        // Both codes must be OK; e.g. resultCode RESULT_OK with responseCode 7 skips this branch
        // and reaches the third one below.
        if (this.resultCode == Activity.RESULT_OK && responseCode == Service.BILLING_RESPONSE_RESULT_OK) {
            getLogger().debug("Der Kauf wurde korrekt initialisiert. Jetzt wird versucht diesen abzuschließen");
            if (purchaseData != null && signature != null) {
                final Purchase purchase = Purchase.create(signature, purchaseData);
                if (purchase == null) {
                    getLogger().panic("Aus dem PurchaseDate (" + purchaseData + ") konnte kein Purchase-Objekt erzeugt werden");
                }
                else {
                    // The signature is checked against the raw purchase JSON from the Intent, not
                    // against the parsed Purchase.
                    boolean verified = Security.verifyPurchase(Service.getPublicKeyString(context), purchaseData, signature);
                    if (verified) {
                        if (!this.finalizePurchase(purchase, context.getPackageName(), billingService, context)) {
                            getLogger().panic("Der Kauf konnte nicht abgeschlossen werden");
                            this.showToastMessage(context, "Der Kauf konnte nicht abgeschlossen werden.");
                        }
                    }
                    else {
                        getLogger().panic("Die Verifikation des Kaufs ist fehlgeschlagen (" + purchase + ")");
                        this.showToastMessage(context, "Der Kauf ist fehlgeschlagen.");
                    }
                }
            }
            else {
                getLogger().panic("BUG: either purchaseData or dataSignature is null.");
                getLogger().panic("Extras: " + this.data.getExtras());
                this.showToastMessage(context, "Fehler beim Abschluss des Kaufes.");
            }
        }
        else if (this.resultCode == Activity.RESULT_CANCELED) {
            // A cancel is only logged at info level, with no toast, whatever the response code is.
            getLogger().info("Der Kauf wurde vom User abgebrochen (Response: " + responseCode + ")");
        }
        else if (this.resultCode == Activity.RESULT_OK) {
            getLogger().panic("Result code was OK but in-app billing response was not OK: " + responseCode);
            this.showToastMessage(context, "Der Kauf ist fehlgeschlagen.");
        }
        else {
            getLogger().panic("Purchase failed. Result code: " + Integer.toString(this.resultCode) + ". Response: " + responseCode);
            this.showToastMessage(context, "Der Kauf ist fehlgeschlagen.");
        }
    }

    /**
     * Returns true only after the backend reported success, consumption (for "inapp") succeeded
     * and the callback URL was loaded; registration runs first, so a purchase is only consumed
     * once the server has accepted it.
     */
    private boolean finalizePurchase(final Purchase purchase, final String packageName, final IInAppBillingService billingService, final Context context) {
        boolean success = false;
        final PaymentWebservice paymentWs = new PaymentWebservice();
        // justConfirm false, so version 1 URLs carry no justConfirm parameter here.
        final PurchaseRegistrationResult result = paymentWs.registerPurchase(purchase, false);
        if (!result.isSuccess()) {
            getLogger().panic("Der Kauf " + purchase + " konnte nicht am fCMS registriert werden");
        }
        else {
            final Client client = new Client();
            // Only one-time purchases ("inapp") are consumed
            if (this.inAppCallbackData.getItemType().equals("inapp") && !client.consumePurchase(billingService, purchase, packageName)) {
                getLogger().panic("Der Kauf " + purchase + " wurde zwar am fCMS registriert, konnte aber nicht konsumiert werden");
            }
            else {
                getLogger().info("Der Kauf " + purchase + " wurde erfolgreich registriert");
                this.showToastMessage(context, "Der Kauf war erfolgreich. Sie werden nun weitergeleitet.");
                String url;
                // From fWS API version 2 on, the callback URL comes from our InApp-data
                if (FcmsProperties.getInstance().getInt("payment.fcmsApiVersion") >= 2) {
                    // Version 2 loads the callback URL from InAppCallbackData as given.
                    url = inAppCallbackData.getCallbackUrl();
                } else {
                    // Otherwise the server returns the callback URL
                    url = result.getCallbackUrl();
                    if (TextUtils.isEmpty(url)) {
                        getLogger().error("Die gelieferte Rücksprungadresse ist leer");
                        // An empty server URL ends here with false, so no content is loaded.
                        return success;
                    } else {
                        BaseClass baseClassInstance = BaseClass.getInstance();
                        // Version 1 URLs from the server are relative and get the base URL
                        // prefixed.
                        url = baseClassInstance.buildBaseUrl(url);
                    }
                }

                ((MainBrowserActivity) context).loadContent("url", url);
                // Reached only after loadContent returned; the cast above needs the context to be
                // a MainBrowserActivity.
                success = true;
            }
        }
        return success;
    }

    private void showToastMessage(final Context context, final String message) {
        SystemInterface.showToast(context, message, Toast.LENGTH_LONG);
    }
}
