package de.pelsavia.framework.module.billing;

import android.content.Context;

import com.android.vending.billing.IInAppBillingService;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Registriert beim Zurückkehren in die App alle gekauften, aber noch nicht konsumierten Artikel am
 * fCMS und konsumiert sie danach, wie PurchaseInitialisationListener einen bereits gekauften
 * Artikel.
 */
public class UnconsumedPruchaseListener extends BasicClass implements ServiceListener {

    @Override
    public void onConnected(final IInAppBillingService service, final Context context) {
        final PurchaseInitialisationListener consumer = new PurchaseInitialisationListener(null, null, Service.ITEM_TYPE_INAPP, null, null);
        for (final Purchase purchase : new Client().getUnconsumedPurchaes(service, context.getPackageName())) {
            if (!consumer.consumeProduct(purchase.getSku(), service, context)) {
                getLogger().panic("Der nicht konsumierte Kauf " + purchase + " konnte nicht abgeschlossen werden");
            }
        }
    }

    @Override
    public void onConnectionError(final int responseCode, final Context context) {
        // Ohne Verbindung zum Dienst gibt es nichts zu prüfen; der Nutzer wird dabei nicht gestört.
        getLogger().info("Keine Prüfung nicht konsumierter Käufe: responseCode -> " + responseCode);
    }
}
