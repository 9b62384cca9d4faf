/*
 * Reads the app's purchased, unconsumed in-app items from the billing service and consumes single
 * purchases. getUnconsumedPurchaes pages through getPurchases with a continuation token and pairs
 * each purchase data entry with its signature by index. consumePurchase sends one purchase's
 * token. Both log failures and return a fallback (the partial list or false) instead of throwing.
 */
package de.pelsavia.framework.module.billing;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import de.pelsavia.framework.utility.BasicClass;

import java.util.ArrayList;

/**
 * Fragt beim in-App-Billing-Dienst die gekauften, noch nicht konsumierten Artikel ab und
 * konsumiert sie.
 */
public class Client extends BasicClass {
    /**
     * Billing API version passed on every call to the service.
     */
    private static final int API_VERSION = 3;
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Liefert alle gekauften, nicht konsumierten Artikel vom Typ "inapp"; bei einem Fehler die
     * bis dahin gelesenen (oder eine leere Liste).
     */
    public ArrayList<Purchase> getUnconsumedPurchaes(final IInAppBillingService billingService, final String packageName) {
        final ArrayList<Purchase> result = new ArrayList<>();
        // Null asks for the first page; each later request uses the token from the previous
        // response.
        String continuationToken = null;
        try {
            do {
                final Bundle owned = billingService.getPurchases(API_VERSION, packageName, Service.ITEM_TYPE_INAPP, continuationToken);
                final int responseCode = Service.getResponseCodeFromBundle(owned);
                // A non-OK code ends the loop but keeps the purchases read from earlier pages.
                if (responseCode != Service.BILLING_RESPONSE_RESULT_OK) {
                    getLogger().panic("Die Käufe konnten nicht abgefragt werden: " + responseCode);
                    break;
                }
                final ArrayList<String> dataList = owned.getStringArrayList(Service.RESPONSE_INAPP_PURCHASE_DATA_LIST);
                final ArrayList<String> signatureList = owned.getStringArrayList(Service.RESPONSE_INAPP_SIGNATURE_LIST);
                if (dataList != null && signatureList != null) {
                    // Pairs data and signature by index and stops at the shorter list, e.g. 3 data
                    // entries and 2 signatures give at most 2 purchases; entries for which
                    // Purchase.create returns null are skipped.
                    for (int i = 0; i < dataList.size() && i < signatureList.size(); i++) {
                        final Purchase purchase = Purchase.create(signatureList.get(i), dataList.get(i));
                        if (purchase != null) {
                            result.add(purchase);
                        }
                    }
                }
                // A missing or empty token ends the paging.
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (continuationToken != null && !continuationToken.isEmpty());
        }
        catch (final Exception e) {
            getLogger().panic(e);
        }
        return result;
    }

    /**
     * @return true, wenn der Dienst den Kauf als konsumiert bestätigt
     */
    public boolean consumePurchase(final IInAppBillingService billingService, final Purchase purchase, final String packageName) {
        boolean success = false;
        try {
            // An exception from this call leaves success false.
            final int responseCode = billingService.consumePurchase(API_VERSION, packageName, purchase.getToken());
            success = responseCode == Service.BILLING_RESPONSE_RESULT_OK;
            if (!success) {
                getLogger().panic("Der Kauf " + purchase + " konnte nicht konsumiert werden: " + responseCode);
            }
        }
        catch (final Exception e) {
            getLogger().panic(e);
        }
        return success;
    }
}
