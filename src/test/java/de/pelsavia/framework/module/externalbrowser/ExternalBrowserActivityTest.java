/*
 * Runs the app under Robolectric against a local publisher server on port 8080 and checks how
 * links and pushes reach the external browser. start brings up the server and the start-up
 * activity and waits for the main browser. follow then hands a URL to the main WebView's client
 * and expects the external browser on top. The first test follows an http link to another host and
 * presses the back, forward, home and close buttons. The second follows an extern: link, then
 * opens a breaking-news push intent and waits for the server to log that the push was opened.
 */
package de.pelsavia.framework.module.externalbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.push.utils.PushBreakingNewsIntentBuilder;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * The external browser: links to other hosts, extern: links and breaking-news pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalBrowserActivityTest {

    private final AppHost host = new AppHost();
    /**
     * Set by start; stays null if a test fails before that, which is why stopServer checks it.
     */
    private PublisherServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // Frees port 8080, because the next test starts its own server on the same port.
            server.stop();
        }
    }

    @Test
    public void otherHostOpensExternalBrowserWithItsButtons() throws Exception {
        Activity main = start();
        Activity extern = follow(main, "http://example.org/artikel");
        WebView web = extern.findViewById(R.id.externWebView);
        assertEquals("http://example.org/artikel", shadowOf(web).getLastLoadedUrl());

        // links of the page stay in the external browser
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/zwei");
        assertEquals("http://example.org/zwei", shadowOf(web).getLastLoadedUrl());
        // the engine has both pages in its history
        shadowOf(web).pushEntryToHistory("http://example.org/artikel");
        shadowOf(web).pushEntryToHistory("http://example.org/zwei");
        extern.findViewById(R.id.webView_extern_back).performClick();
        // One click of back should reach the engine exactly once, and forward likewise below.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        extern.findViewById(R.id.webView_extern_forward).performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        // home: the start URL in the system's browser
        extern.findViewById(R.id.webView_extern_home).performClick();
        // Home does not load inside the app. It starts an ACTION_VIEW intent, and nextStarted
        // captures that intent.
        Intent browser = AppHost.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Home opens the first URL of the external browser, not the page "zwei" that is shown now.
        assertEquals("http://example.org/artikel", browser.getDataString());

        extern.findViewById(R.id.webView_extern_close).performClick();
        assertTrue(host.settle(1000) instanceof MainBrowserActivity);
    }

    @Test
    public void externLinkAndBreakingNewsPush() throws Exception {
        Activity main = start();
        Activity extern = follow(main, "extern://example.org/x");
        assertEquals("http://example.org/x", shadowOf((WebView) extern.findViewById(R.id.externWebView)).getLastLoadedUrl());
        extern.findViewById(R.id.webView_extern_close).performClick();
        // Waits until the main browser is back on top before the push is opened.
        host.settle(1000);

        // the user taps a breaking-news notification that opens in the external browser
        Intent push = new PushBreakingNewsIntentBuilder().addShortUrl(BaseClass.getInstance().buildBaseUrl("/lokales/"))
                .addPushId("42").addType("breakingNews").build(RuntimeEnvironment.getApplication(), "webview");
        // The intent is started from the application context rather than an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        extern = host.open(push.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals("http://localhost:8080/lokales/", shadowOf((WebView) extern.findViewById(R.id.externWebView)).getLastLoadedUrl());
        // The opened report reaches the server after the activity is up, so the test polls the
        // server's request log for up to 3 s.
        assertTrue(AppHost.waitFor(() -> server.requests().contains("/_fWS/json/pushnotification_message/0/setOpened"), 3000));
    }

    private Activity start() throws Exception {
        // The server starts before the app so that the start-up requests find it.
        server = PublisherServer.start(8080);
        host.launch(StartUpActivity.class);
        Activity main = host.settle(1500);
        // The message names the activity that came up instead, if the check fails.
        assertTrue(String.valueOf(main), main instanceof MainBrowserActivity);
        return main;
    }

    /** The user follows a link of the main browser's page. */
    private Activity follow(Activity main, String url) {
        WebView web = main.findViewById(R.id.mainWebView);
        // The link goes through the client's decision, as when the user taps it on the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        Activity top = host.settle(1000);
        assertTrue(String.valueOf(top), top instanceof ExternalBrowserActivity);
        return top;
    }
}
