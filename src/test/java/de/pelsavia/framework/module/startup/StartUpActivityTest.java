/*
 * Tests the app's start under Robolectric through AppHost against a local PublisherServer on port
 * 8080, checking that the config is fetched, stored and fetched again only after it expires. Each
 * test starts its own server, and the @After method stops whichever server is still referenced.
 * startApp launches StartUpActivity, lets the host settle and fails unless MainBrowserActivity
 * ends up on top. How often the config was loaded is measured by counting the CONFIG path in the
 * server's request log.
 */
package de.pelsavia.framework.module.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * The app's start, from the application class and the launcher to the main browser.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    /**
     * The path the server logs for each config load; the tests count its occurrences to tell a
     * fresh load from a reuse.
     */
    private static final String CONFIG = "/_fWS/json/app/0/getAndroidConfig";

    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();
    private PublisherServer server;

    @After
    public void stopServer() {
        // The stored-config test stops the server itself and sets the field to null, so this check
        // keeps it from being stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void coldStartLoadsConfigAndOpensMainBrowserWithMenus() throws Exception {
        server = PublisherServer.start(8080);
        Activity main = startApp();

        assertTrue(server.requests().contains(CONFIG));
        assertEquals("/lokales/", FcmsProperties.getInstance().getString("altStartingUrl.smartphoneUrl"));
        assertEquals("http://localhost:8080/", shadowOf((WebView) main.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        assertEquals(9, ((ListView) main.findViewById(R.id.list_sideways)).getAdapter().getCount());
        assertEquals(3, ((ListView) main.findViewById(R.id.list_overflow)).getAdapter().getCount());

        // a long expire (50000 minutes, about 35 days): the return soon after loads no config
        FcmsProperties.getInstance().setProperty("config.expire", "50000");
        host.backgroundAndReturn();
        Activity top = host.settle(2000);
        // Still one request: only the cold start fetched the config, because the raised expire
        // kept it valid on return.
        assertEquals(1, Collections.frequency(server.requests(), CONFIG));
        assertTrue(top instanceof MainBrowserActivity);
    }

    @Test
    public void startWithStoredConfigWhileServerIsDown() throws Exception {
        server = PublisherServer.start(8080);
        startApp();
        server.stop();
        // Set to null so the @After method does not stop this server again.
        server = null;
        // a new process: the config is only on disk
        FcmsProperties.getInstance().clear();

        // startApp asserts that the main browser opens, so this start proves that the config
        // stored on disk is enough without the server.
        Activity main = startApp();

        assertEquals("60", FcmsProperties.getInstance().getString("config.expire"));
        assertEquals(9, ((ListView) main.findViewById(R.id.list_sideways)).getAdapter().getCount());
    }

    @Test
    public void returnAfterConfigExpiredLoadsConfigAgain() throws Exception {
        server = PublisherServer.start(8080);
        startApp();
        // Backdates the timestamp by 61 minutes (61 * 60 * 1000 = 3,660,000 ms), one minute past
        // the 60-minute expire that the stored-config test shows the server delivers.
        long expired = Calendar.getInstance().getTimeInMillis() - 61 * 60 * 1000;
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.CONFIG_TIMESTAMP, String.valueOf(expired));

        host.backgroundAndReturn();
        Activity top = host.settle(2000);

        // Two loads: the cold start plus the reload triggered by the expired timestamp.
        assertEquals(2, Collections.frequency(server.requests(), CONFIG));
        assertTrue(top instanceof MainBrowserActivity);
        assertTrue(Long.parseLong(SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.CONFIG_TIMESTAMP)) > expired);
    }

    private Activity startApp() {
        host.launch(StartUpActivity.class);
        Activity top = host.settle(1500);
        // The failure message shows which activity was on top instead, or "null" if there was
        // none.
        assertTrue(String.valueOf(top), top instanceof MainBrowserActivity);
        return top;
    }
}
