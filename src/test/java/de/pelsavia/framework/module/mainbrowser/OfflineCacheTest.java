/*
 * Robolectric tests of the offline cache filled during start-up. StartUpActivity loads the
 * configured pages one after another in its cacheWebView, and the test calls AppHost.loadPage to
 * finish each load; the main browser starts only after the last page. Pages and their files are
 * stored under the app's files/html directory, and an offline start shows them from there. The
 * time of the last caching is kept under BIB_OFFLINE_CACHING in SharedPrefsController, and tests
 * backdate it or set it to "0" to force another pass. Because some tests stop and null the server
 * themselves, stopServer checks for null.
 */
package de.pelsavia.framework.module.mainbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * The offline cache: the start stores the configured pages with their files, an offline start
 * shows them. The test plays the web engine (AppHost.loadPage) where the app loads a page.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

    private final AppHost host = new AppHost();
    private PublisherServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startCachesTheConfiguredPagesBeforeItOpensTheMainBrowser() throws Exception {
        server = PublisherServer.start(8080);
        Activity start = host.launch(StartUpActivity.class);
        WebView cache = start.findViewById(R.id.cacheWebView);
        // The first configured page is the epaper page; start-up gets up to 5 s to begin loading
        // it.
        assertTrue(AppHost.waitFor(() -> "http://localhost:8080/epaper/".equals(shadowOf(cache).getLastLoadedUrl()), 5000));
        AppHost.loadPage(cache);
        // Finishing one page makes the cache WebView load the next one, and the main browser must
        // not start before both are done.
        assertEquals("http://localhost:8080/epaper/prospekte/", shadowOf(cache).getLastLoadedUrl());
        assertNull("Hauptbrowser vor Ende des Cachings", AppHost.nextStarted(500));
        AppHost.loadPage(cache);
        assertTrue(host.settle(1500) instanceof MainBrowserActivity);

        File html = new File(start.getFilesDir(), "html");
        // A page's file name is "index" plus its path with slashes turned into underscores, plus
        // ".html": /epaper/prospekte/ gives index_epaper_prospekte_.html. The page's script and
        // image are stored beside it.
        for (String name : new String[]{"index_epaper_.html", "index_epaper_prospekte_.html", "app.js", "logo.png"}) {
            assertTrue(name, AppHost.waitFor(() -> new File(html, name).length() > 0, 3000));
        }
        assertTrue(new String(Files.readAllBytes(new File(html, "index_epaper_prospekte_.html").toPath()), "UTF-8").contains("<h1>Prospekte</h1>"));
    }

    @Test
    public void offlineStartShowsTheCachedPageWithItsFiles() throws Exception {
        server = PublisherServer.start(8080);
        host.launch(StartUpActivity.class);
        host.settle(1500);
        File html = new File(RuntimeEnvironment.getApplication().getFilesDir(), "html");
        AppHost.waitFor(() -> new File(html, "app.js").exists() && new File(html, "index_epaper_.html").exists(), 3000);

        // Going offline clears the network, announces the change and stops the server, so the
        // second start cannot reach the server.
        goOffline();
        host.closeAll();
        host.launch(StartUpActivity.class);
        Activity main = host.settle(1500);
        assertTrue(String.valueOf(main), main instanceof MainBrowserActivity);
        // The offline start shows a dialog; after it is confirmed, the WebView holds the cached
        // start page as a file URL.
        AlertDialog dialog = (AlertDialog) AppHost.dialog(main);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> false, 100);

        WebView web = main.findViewById(R.id.mainWebView);
        assertEquals("file://" + new File(html, "index_epaper_.html").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        // the engine asks for the page's script, which resolves to file:///js/app.js
        WebResourceResponse script = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "file:///js/app.js");
        assertArrayEquals(Files.readAllBytes(new File(html, "app.js").toPath()), script.getData().readAllBytes());
    }

    @Test
    public void returnCachesAgainOnlyAfterTheExpire() throws Exception {
        server = PublisherServer.start(8080);
        host.launch(StartUpActivity.class);
        host.settle(1500);
        // the engine's request and the app's download
        int once = Collections.frequency(server.requests(), "/epaper/prospekte/");

        // Returning right after the caching does not fetch the page again, so the count of page
        // requests stays the same.
        host.backgroundAndReturn();
        assertTrue(host.settle(1500) instanceof MainBrowserActivity);
        assertEquals(once, Collections.frequency(server.requests(), "/epaper/prospekte/"));

        // Backdating the last caching by 121 minutes (7,260,000 ms) makes the next return cache
        // again, which doubles the request count.
        long expired = Calendar.getInstance().getTimeInMillis() - 121 * 60 * 1000;
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.BIB_OFFLINE_CACHING, String.valueOf(expired));
        host.backgroundAndReturn();
        assertTrue(host.settle(1500) instanceof MainBrowserActivity);
        assertEquals(2 * once, Collections.frequency(server.requests(), "/epaper/prospekte/"));
    }

    @Test
    public void cachingWithTheServerOutOfReachStillOpensTheMainBrowserOnce() throws Exception {
        server = PublisherServer.start(8080);
        host.launch(StartUpActivity.class);
        host.settle(1500);
        server.stop();
        server = null;
        // "0" as the last caching time forces caching on the next start, which now runs without a
        // server.
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.BIB_OFFLINE_CACHING, "0");

        host.closeAll();
        Activity start = host.launch(StartUpActivity.class);
        WebView cache = start.findViewById(R.id.cacheWebView);
        assertTrue(AppHost.waitFor(() -> shadowOf(cache).getLastLoadedUrl() != null, 5000));
        // Both cache loads are finished even though their fetches fail; the main browser must
        // start once, and the null check that follows proves there is no second start.
        AppHost.loadPage(cache);
        AppHost.loadPage(cache);
        Intent main = AppHost.nextStarted(1500);
        assertEquals(MainBrowserActivity.class.getName(), main.getComponent().getClassName());
        assertNull(AppHost.nextStarted(1000));
    }

    private void goOffline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        server.stop();
        server = null;
    }
}
