package de.pelsavia.framework.module.billing;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.BasicClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dieses Objekt hält alle benötigten Informationen über einen gekauften (oder
 * noch zu kaufenden) Artikel
 *
 */
public class Purchase extends BasicClass {
    private String token = "";
    private String sku = "";
    private String signature = "";
    /**
     * Unlike the other fields, this has no default and stays null until setData.
     */
    private String data;
    private String developerPayload = "";
    private String packageName = "";

    // GETTER/SETTER ###########################################################

    public String getSku() {
        return this.sku;
    }

    public String getToken() {
        return this.token;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setSku(final String sku) {
        this.sku = sku;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setSignature(final String signature) {
        this.signature = signature;
    }

    public void setDeveloperPayload(final String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getData() {
        return this.data;
    }

    public void setData(final String data) {
        this.data = data;
    }

    // OVERRIDE ###########################################################

    @Override
    public String toString() {
        // Only sku and token are printed; log messages elsewhere use this form.
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(this.getSku());
        sb.append(", ");
        sb.append(this.getToken());
        sb.append("}");

        return sb.toString();
    }

    // STATIC #############################################################

    /**
     * Erzeugt ein Purchase-Objekt aus den vom in-App-Billing-Dienst
     * gelieferten Daten.
     *
     * @param signature
     * @param jsonPruchaseInfo
     * @return null, falls es ein Fehler beim Parsen des Jsons gab
     */
    public static Purchase create(final String signature, final String jsonPruchaseInfo) {
        Purchase purchase = new Purchase();
        purchase.setSignature(signature);
        purchase.setData(jsonPruchaseInfo);

        try {
            final JSONObject json = new JSONObject(jsonPruchaseInfo);
            purchase.setSku(json.optString("productId"));
            purchase.setDeveloperPayload(json.optString("developerPayload"));
            // Falls "token" fehlt, wird "purchaseToken" verwendet
            purchase.setToken(json.optString("token", json.optString("purchaseToken")));
            purchase.setPackageName(json.optString("packageName"));
        }
        catch (final JSONException e) {
            Logger.getLogger(Purchase.class.getName()).error(e);
            purchase = null;
        }

        return purchase;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * Get the App's package name.
     * If no package name is included in the purchase data, this will be an empty string.
     */
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }
}
