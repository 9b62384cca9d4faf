/*
 * Drives the app's in-app purchase handling through the main WebView's client and checks the
 * toasts and the server's request log. Each test starts the local publisher server on port 8080,
 * launches the start-up screen and waits until the main browser is showing. It then passes
 * purchase links directly to shouldOverrideUrlLoading. With no billing service bound, both link
 * forms fail with the same toast and nothing reaches the server. With PaidBilling bound through
 * Robolectric's service binding, the test follows the buy answer codes into verify and payment.php
 * requests and counts consumePurchase calls.
 */
package de.pelsavia.framework.module.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * In-app purchases: the billing stand-in answers unpaid, and so does the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The purchase link the page would open: its appStoreId matches PURCHASE's productId, and its
     * orderId matches PURCHASE's developerPayload.
     */
    private static final String BUY = "fcmsapp://google.play?type=inapp&appStoreId=abo_monat&orderId=4711&callbackUrl=/abo/danke/";

    private final AppHost host = new AppHost();
    private PublisherServer server;
    private Activity main;

    @Before
    public void startApp() throws Exception {
        // The server is stopped in stopServer, which frees port 8080 so the next test can start a
        // new server on it.
        server = PublisherServer.start(8080);
        host.launch(StartUpActivity.class);
        main = host.settle(1500);
        // Fails unless the activity that settle returns is the main browser, and the activity's
        // string becomes the failure message.
        assertTrue(String.valueOf(main), main instanceof MainBrowserActivity);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void purchaseFailsAsUnpaidAndUnlocksNothing() {
        link(BUY);
        String message = "Konnte den Kauf über Google Play nicht starten. Ist Google Play installiert und sind Sie in Google Play auch angemeldet?";
        // Nothing is bound for the billing intent here, so the purchase cannot start and the app
        // shows its could-not-start toast within a second.
        assertTrue(AppHost.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()), 1000));
        link("payment://kauf?playStoreId=abo_monat&transactionId=4712");
        assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() == 2, 1000));
        assertEquals(message, ShadowToast.getTextOfLatestToast());

        host.backgroundAndReturn();
        // The condition is never true, so this is a plain 300 ms wait for the resume work to run.
        AppHost.waitFor(() -> false, 300);
        // The main page is still the server root, so no callbackUrl from the link was loaded.
        assertEquals("http://localhost:8080/", shadowOf((WebView) main.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        // Neither the EPay_App verify call nor payment.php was requested, so nothing counted as
        // bought.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("EPay_App") || r.contains("payment.php")));
    }

    @Test
    public void paidByTheTestThePurchaseGoesToTheServerWhichAnswersUnpaid() {
        PaidBilling billing = new PaidBilling();
        // From here on, binding an intent with this action and package connects to billing instead
        // of failing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), billing);

        // With this buy code the app reports the purchase as registered with the publisher but
        // failed, and sends exactly one verify request.
        billing.buyCode = Service.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
        link(BUY);
        assertTrue(AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Der Kauf abo_monat wurde zwar beim Verlag registriert, es ist aber ein Fehler entstanden."), 3000));
        assertEquals(1, Collections.frequency(server.requests(), "/_fWS/json/EPay_App/0/verify/"));

        // API version 1: the return to the app registers the unconsumed purchase through payment.php
        FcmsProperties.getInstance().setProperty("payment.fcmsApiVersion", "1");
        // With API version 1, coming back to the foreground makes the app confirm the purchase
        // from getPurchases through payment.php with justConfirm=true, and it still consumes
        // nothing.
        host.backgroundAndReturn();
        assertTrue(AppHost.waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("/_/payment.php?provider=googleplaywebview&productId=abo_monat") && r.endsWith("&justConfirm=true")), 3000));
        assertEquals(0, billing.consumed);

        // bought in the store: the app cannot check the signature without a licence key
        billing.buyCode = Service.BILLING_RESPONSE_RESULT_OK;
        link(BUY);
        // With an OK buy code the app starts the buy intent for a result, under the billing
        // request code.
        assertTrue(AppHost.waitFor(() -> shadowOf(main).getLastIntentSenderRequest() != null, 3000));
        assertEquals(Service.BILLING_ACTIVITY_REQUEST_CODE, shadowOf(main).getLastIntentSenderRequest().requestCode);
        // Counted before the result arrives, so the equality below shows that handling the result
        // sent no request.
        int requests = server.requests().size();
        // Feeds in a successful store result carrying PURCHASE and a fixed signature string; the
        // app then reports failure, contacts no server and consumes nothing.
        shadowOf(main).callOnActivityResult(Service.BILLING_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(Service.RESPONSE_CODE, 0).putExtra(Service.RESPONSE_INAPP_PURCHASE_DATA, PaidBilling.PURCHASE)
                .putExtra(Service.RESPONSE_INAPP_SIGNATURE, "c2lnbmF0dXJl"));
        assertTrue(AppHost.waitFor(() -> "Der Kauf ist fehlgeschlagen.".equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertEquals(requests, server.requests().size());
        assertEquals(0, billing.consumed);
    }

    /**
     * Acts as if the page navigated to url; the client's return value is ignored.
     */
    private void link(String url) {
        WebView web = main.findViewById(R.id.mainWebView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The billing stand-in set to paid, by the test alone: the reader owns the product. */
    private static final class PaidBilling extends IInAppBillingService.Stub {
        static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"de.pelsavia.webapp.fnp\",\"productId\":\"abo_monat\","
                + "\"purchaseToken\":\"token-1\",\"developerPayload\":\"4711\"}";
        /**
         * buyCode is the response code that getBuyIntent returns; consumed counts consumePurchase
         * calls.
         */
        int buyCode;
        int consumed;

        /**
         * Returns buyCode together with an immutable PendingIntent for a BUY action, which the app
         * can start whatever the code is.
         */
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt(Service.RESPONSE_CODE, buyCode);
            answer.putParcelable(Service.RESPONSE_BUY_INTENT, PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        /**
         * Whatever the arguments, reports one owned purchase, PURCHASE, with the same signature
         * string used in the activity result.
         */
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putStringArrayList(Service.RESPONSE_INAPP_PURCHASE_DATA_LIST, new ArrayList<>(Collections.singletonList(PURCHASE)));
            answer.putStringArrayList(Service.RESPONSE_INAPP_SIGNATURE_LIST, new ArrayList<>(Collections.singletonList("c2lnbmF0dXJl")));
            return answer;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed++;
            return Service.BILLING_RESPONSE_RESULT_OK;
        }
    }
}
