/*
 * Binds to the Google Play in-app billing service, hands the service interface to a listener once,
 * then unbinds. runListener replaces the shared instance and binds through the application
 * context. When binding fails or throws a SecurityException, the listener gets an error code
 * posted to the main thread. onServiceConnected calls the listener with the service or, if no
 * interface came back, with the same error code, and unbinds in a finally block.
 */
package de.pelsavia.framework.module.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import de.pelsavia.framework.utility.BasicClass;

/**
 * Verbindet sich mit dem in-App-Billing-Dienst von Google Play und ruft den Listener auf dem
 * UI-Thread auf: mit dem Dienst oder, wenn keiner erreichbar ist, mit einem Fehlercode. Danach wird
 * die Verbindung wieder gelöst.
 */
public class ServiceConnection extends BasicClass implements android.content.ServiceConnection {
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BIND_PACKAGE = "com.android.vending";
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Replaced on each runListener call; getInstance returns it.
     */
    private static ServiceConnection instance = null;

    /**
     * Der Context, den der Aufrufer übergeben hat; der Listener erhält genau diesen.
     */
    private final Context context;
    /**
     * Application context used for both bindService and unbindService, so the unbind goes through
     * the same context that bound.
     */
    private final Context bindContext;
    private final ServiceListener listener;
    /**
     * True only while a binding made by bind is active; unbind clears it first, so a second unbind
     * does nothing.
     */
    private boolean bound = false;

    private ServiceConnection(final Context context, final ServiceListener listener) {
        this.context = context;
        this.bindContext = context.getApplicationContext();
        this.listener = listener;
    }

    public static synchronized void runListener(final Context context, final ServiceListener listener) {
        instance = new ServiceConnection(context, listener);
        instance.bind();
    }

    /**
     * @throws UnsupportedOperationException wenn noch keine Verbindung aufgebaut wurde
     */
    public static synchronized ServiceConnection getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("Es wurde noch keine ServiceConnection aufgebaut");
        }
        return instance;
    }

    private void bind() {
        final Intent intent = new Intent(BIND_ACTION);
        // Restricts the intent to the Play Store package, so only that package's service can
        // answer the bind action.
        intent.setPackage(BIND_PACKAGE);
        try {
            this.bound = this.bindContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
        catch (final SecurityException e) {
            getLogger().panic(e);
        }
        if (!this.bound) {
            getLogger().error("Der in-App-Billing-Dienst ist nicht erreichbar");
            // Posted so the listener runs on the main thread in the failure case too.
            new Handler(Looper.getMainLooper()).post(() -> this.listener.onConnectionError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, this.context));
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        final IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(binder);
        try {
            if (billingService == null) {
                getLogger().error("Der in-App-Billing-Dienst hat keine Schnittstelle geliefert");
                this.listener.onConnectionError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, this.context);
            }
            else {
                this.listener.onConnected(billingService, this.context);
            }
        }
        finally {
            // Unbinding in finally ends the connection even when the listener throws, so the
            // listener must finish using the service inside onConnected.
            unbind();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        getLogger().info("Die Verbindung zum in-App-Billing-Dienst wurde getrennt");
    }

    public synchronized void unbind() {
        if (this.bound) {
            this.bound = false;
            try {
                this.bindContext.unbindService(this);
            }
            catch (final IllegalArgumentException e) {
                getLogger().error(e);
            }
        }
    }
}
