/*
 * Callbacks for a billing service connection: onConnected gets the bound service,
 * onConnectionError a response code, both with a Context.
 */
package de.pelsavia.framework.module.billing;

import android.content.Context;

import com.android.vending.billing.IInAppBillingService;

/**
 * Callback für die Verbindung zum in-App-Billing-Dienst.
 *
 */
public interface ServiceListener {
	public void onConnected(final IInAppBillingService service, final Context context);

	public void onConnectionError(final int responseCode, final Context context);
}
