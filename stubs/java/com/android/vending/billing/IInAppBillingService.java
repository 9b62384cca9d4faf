/*
 * Stand-in for Google Play's in-app billing service interface (IInAppBillingService, billing),
 * which no registry serves: only the members this app calls. No billing service runs on this
 * machine, so Stub.asInterface finds no service behind a binder and the app reports the billing
 * service as unavailable; nothing here ever answers "paid".
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * @return the service when the binder itself implements it (a service in this process),
         *     else null: there is no Play Store here to talk to through a remote binder
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }
    }
}
