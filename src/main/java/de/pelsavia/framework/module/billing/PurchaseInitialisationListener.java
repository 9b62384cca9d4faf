/*
 * Starts a Google Play purchase of one product once the billing service is connected. onConnected
 * asks the service for a buy intent with the product id, the item type and the transaction id as
 * developer payload, then launches it from the stored Activity under
 * Service.BILLING_ACTIVITY_REQUEST_CODE. If the item is already owned and is not a subscription,
 * consumeProduct finds the unconsumed purchase, confirms it with the backend and consumes it.
 * Failures to connect, to get a buy intent or to launch it are shown as a toast.
 */
package de.pelsavia.framework.module.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SystemInterface;

import java.util.ArrayList;

public class PurchaseInitialisationListener extends BasicClass implements ServiceListener {
    private String productId;
    private String developerPayload;
    private String type;
    private String callbackUrl;
    /**
     * onConnected only receives a Context, so the Activity is kept here to start the buy flow for
     * a result.
     */
    private Activity act;

    public PurchaseInitialisationListener(final String productId, final String transactionId, final String type, final String callbackUrl, final Activity act) {
        this.productId = productId;
        // The transaction id becomes the developer payload, which Purchase.create later reads back
        // and PaymentWebservice sends as orderId.
        this.developerPayload = transactionId;
        this.type = type;
        this.callbackUrl = callbackUrl;
        this.act = act;
    }

    @Override
    public void onConnectionError(int responseCode, Context context) {
        getLogger().panic("onConnectionError: responseCode -> " + responseCode + ", productId -> " + this.productId + ", developerPayload -> " + this.developerPayload);
        this.showToastMessage(context, "Konnte den Kauf über Google Play nicht starten. Ist Google Play installiert und sind Sie in Google Play auch angemeldet?");
    }

    @Override
    public void onConnected(IInAppBillingService billingService, Context context) {
        getLogger().debug("Kauf von '" + this.productId + "' , PackageName: " + context.getPackageName() + " initialiseren");
        try {
            // The first argument is the billing API version; the response code and buy intent come
            // back in the returned Bundle.
            final Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), this.productId, this.type, this.developerPayload);
            final int responseCode = Service.getResponseCodeFromBundle(buyIntentBundle);
            // Already owned (7) is tested before the general non-OK check, because it is not OK
            // either and would otherwise only show the generic error.
            if (responseCode == Service.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                getLogger().info("Der Kunde hatte das Produkte '" + this.productId + "' bereits gekauft, es wurde allerdings noch nicht konsumiert");
                // A subscription cannot be consumed, so this only logs an error and the user gets
                // no toast.
                if ("subs".equals(this.type)) {
                    getLogger().error("Das Produkt wurde vom Kunden bereits gekauft, da es aber ein Abo ist, kann man es nicht konsumieren.");
                }
                else {
                    if (this.consumeProduct(this.productId, billingService, context)) {
                        this.showToastMessage(context, "Ein früherer Kauf konnte erfolgreich registriert werden. Bitte versuchen Sie erneut den Inhalt zu öffnen");
                    }
                    else {
                        this.showToastMessage(context, "Der Kauf " + this.productId
                                + " wurde zwar beim Verlag registriert, es ist aber ein Fehler entstanden. Bitte wenden Sie sich an den Verlag.");
                    }
                }
            }
            else if (responseCode != Service.BILLING_RESPONSE_RESULT_OK) {
                getLogger().panic("Der BuyIntent konnte nicht initialisiert werden: " + responseCode);
                this.showToastMessage(context, "Der Kaufvorgang konnte nicht initialisiert werden");
            }
            else if (!this.launchGooglePlayActivity(buyIntentBundle, this.act)) {
                this.showToastMessage(context, "Konnte den Kauf über Google Play nicht starten. Ist Google Play installiert und sind Sie in Google Play auch angemeldet?");
            }
        }
        catch (final RemoteException e) {
            getLogger().panic(e);
        }
    }

    private boolean launchGooglePlayActivity(final Bundle buyIntentBundle, final Activity act) {
        boolean success;
        try {
            final PendingIntent pendingIntent = buyIntentBundle.getParcelable(Service.RESPONSE_BUY_INTENT);
            // The empty Intent adds no fill-in extras and the three zeros are the flags mask,
            // flags values and extra flags of startIntentSenderForResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), Service.BILLING_ACTIVITY_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            success = true;
        }
        catch (final IntentSender.SendIntentException exception) {
            getLogger().panic(exception);
            success = false;
        }
        return success;
    }

    /**
     * Picks the first unconsumed purchase whose SKU equals sku, e.g. with purchases for "a" and
     * "b" and sku "b" only the "b" purchase is used. Returns false if none matches, if
     * registration fails or if consumption fails; registration always comes first.
     */
    boolean consumeProduct(final String sku, final IInAppBillingService billingService, final Context context) {
        boolean success = false;
        final Client client = new Client();
        final ArrayList<Purchase> purchases = client.getUnconsumedPurchaes(billingService, context.getPackageName());
        getLogger().info("Es wurden " + purchases.size() + " nicht konsumierte Käufe gefunden");
        Purchase purchaseToConsume = null;
        for (final Purchase purchase : purchases) {
            if (sku.equals(purchase.getSku())) {
                purchaseToConsume = purchase;
                break;
            }
        }

        if (purchaseToConsume != null) {
            final PaymentWebservice paymentWs = new PaymentWebservice();
            // justConfirm true adds justConfirm=true to the URL under version 1 of the API.
            final PurchaseRegistrationResult result = paymentWs.registerPurchase(purchaseToConsume, true);
            if (!result.isSuccess()) {
                getLogger().panic("Der Kauf " + purchaseToConsume + " konnte nicht am fCMS registriert werden");
            }
            else if (!client.consumePurchase(billingService, purchaseToConsume, context.getPackageName())) {
                getLogger().panic("Der Kauf " + purchaseToConsume + " wurde zwar am fCMS registriert, konnte aber nicht konsumiert werden");
            }
            else {
                getLogger().info("Der Kauf " + purchaseToConsume + " wurde erfolgreich registriert");
                success = true;
            }
        }

        return success;
    }

    private void showToastMessage(final Context context, final String message) {
        this.getLogger().debug("showToastMessage( " + context + ", " + message);
        SystemInterface.showToast(context, message, Toast.LENGTH_LONG);
    }
}
