/*
 * Holds the callback URL and item type that PurchaseFinalizeListener reads after a purchase;
 * setters return this for chaining.
 */
package de.pelsavia.framework.module.billing;

import android.support.annotation.Nullable;

public class InAppCallbackData {
    /**
     * Both fields start empty and setters ignore null or empty input, so a field keeps its last
     * non-empty value and is never null.
     */
    private String callbackUrl = "";
    private String itemType = ""; // either 'inapp' or 'subs'

    public String getCallbackUrl() {
        return this.callbackUrl;
    }

    public InAppCallbackData setCallbackUrl(@Nullable final String callbackUrl) {
        if (callbackUrl != null && !callbackUrl.isEmpty())
            this.callbackUrl = callbackUrl;
        return this;
    }

    public String getItemType() {
        return this.itemType;
    }

    public InAppCallbackData setItemType(final String itemType) {
        if (itemType != null && !itemType.isEmpty())
            this.itemType = itemType;
        return this;
    }
}
