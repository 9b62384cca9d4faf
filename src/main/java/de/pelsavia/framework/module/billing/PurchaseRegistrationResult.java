package de.pelsavia.framework.module.billing;

/**
 * Ergebnis der Registrierung eines Kaufs am fCMS: Erfolg und (nur bei API-Version 1) die
 * Rücksprungadresse.
 */
public class PurchaseRegistrationResult {
    private boolean success = false;
    private String callbackUrl = "";

    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public String getCallbackUrl() {
        return this.callbackUrl;
    }

    public void setCallbackUrl(final String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
