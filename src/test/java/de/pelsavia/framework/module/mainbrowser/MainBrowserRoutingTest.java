/*
 * Robolectric tests that hand URLs to the main WebView's client, as the engine does on a link, and
 * check where each one goes. A URL may load in place, start another app screen with the URL as an
 * extra, start an Intent for another app, or land on the clipboard. Other tests cover the overview
 * and EPA screens, the order in which the back key closes things, pull-to-refresh, and the reload
 * after the user returns from a long pause. The link and back helpers pause briefly after acting
 * so that the app's posted work runs; backInHistory, lastUrl and tap come from
 * MainBrowserMenuTest.
 */
package de.pelsavia.framework.module.mainbrowser;

import static de.pelsavia.framework.module.mainbrowser.MainBrowserMenuTest.backInHistory;
import static de.pelsavia.framework.module.mainbrowser.MainBrowserMenuTest.lastUrl;
import static de.pelsavia.framework.module.mainbrowser.MainBrowserMenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.module.externalbrowser.ExternalBrowserActivity;
import de.pelsavia.framework.module.gallery.view.GalleryActivity;
import de.pelsavia.framework.module.mainbrowser.utilities.MainBrowserJavaScriptInterface;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.push.view.PushServiceActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * URL routing of the main browser (UrlLoader, then UrlRouter), the overview and EPA screens, the
 * back key, pull-to-refresh and the reload after a long pause.
 */
@RunWith(RobolectricTestRunner.class)
public class MainBrowserRoutingTest {

    /**
     * Base URL of the PublisherServer on 8080; relative links in the tests resolve against it.
     */
    private static final String HOME = "http://localhost:8080/";

    private final AppHost host = new AppHost();
    /**
     * Set by startApp, which every test calls first, so stopServer needs no null check.
     */
    private PublisherServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void linksOpenTheScreenOfTheirKind() throws Exception {
        Activity main = startApp();

        // The start page and the in-app subdomain stay in the main browser and are loaded there,
        // with "/" resolved to HOME.
        assertStaysAndLoads(main, "/", HOME);
        assertStaysAndLoads(main, "http://abo.localhost:8080/abo/", "http://abo.localhost:8080/abo/");
        // Overview and EPA paths start their own screens and pass the absolute URL as the 'url'
        // extra.
        assertEquals(HOME + "lokales/", opened(main, "/lokales/", OverviewPageBrowserActivity.class).getStringExtra("url"));
        assertEquals(HOME + "epaper/epa1,12", opened(main, "/epaper/epa1,12", EpaPageBrowserActiviy.class).getStringExtra("url"));
        assertEquals("http://www.example.org/", opened(main, "http://www.example.org/", ExternalBrowserActivity.class).getStringExtra("url"));
        assertEquals("http://www.example.org/", opened(main, "extern://www.example.org/", ExternalBrowserActivity.class).getStringExtra("url"));
        Intent gallery = opened(main, "fcmsapp://articlepictures/7/202", GalleryActivity.class);
        assertEquals("articlepictures", gallery.getStringExtra("galleryType"));
        assertEquals("/7/202", gallery.getStringExtra("galleryBaseData"));
        assertEquals("gallery", opened(main, "fcmsapp://gallery/1/3", GalleryActivity.class).getStringExtra("galleryType"));
        assertEquals(2010, opened(main, "fcmsapp://settings", PushServiceActivity.class).getIntExtra("targetCode", 0));
    }

    @Test
    public void linksForOtherAppsAndTheClipboard() throws Exception {
        Activity main = startApp();

        assertEquals("mailto:redaktion@localhost", other(main, "mailto:redaktion@localhost", Intent.ACTION_SENDTO).getDataString());
        assertEquals("tel:+49691234567", other(main, "tel:+49691234567", Intent.ACTION_DIAL).getDataString());
        assertEquals(HOME + "files/beilage.pdf", other(main, "/files/beilage.pdf", Intent.ACTION_VIEW).getDataString());
        assertEquals("http://www.example.org/", other(main, "browser://www.example.org/", Intent.ACTION_VIEW).getDataString());
        Intent whatsapp = other(main, "whatsapp://send?text=Neues%20Rathaus%20http://localhost:8080/lokales/", Intent.ACTION_SEND);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("Neues Rathaus  -- http://localhost:8080/lokales/", whatsapp.getStringExtra(Intent.EXTRA_TEXT));

        link(main, "copytoclipboard://localhost:8080/lokales/");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(HOME + "lokales/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Die URL wurde in Zwischenablage kopiert", ShadowToast.getTextOfLatestToast());
        assertEquals(HOME, lastUrl(main));
    }

    @Test
    public void overviewAndEpaScreensLoadTheirPageRouteInPlaceAndGoHomeFromTheLogo() throws Exception {
        Activity main = startApp();
        // The overview screen loads its own URL and keeps further overview links in its WebView,
        // while an epaper path starts the EPA screen; the EPA screen in turn loads an overview
        // link in place.
        link(main, "/lokales/");
        Activity overview = host.settle(1000);
        assertTrue(overview instanceof OverviewPageBrowserActivity);
        assertEquals(HOME + "lokales/", lastUrl(overview));

        link(overview, "/archiv/");
        assertNull(AppHost.nextStarted(300));
        assertEquals(HOME + "archiv/", lastUrl(overview));
        link(overview, "/epaper/epa1,12");
        Activity epa = host.settle(1000);
        assertTrue(epa instanceof EpaPageBrowserActiviy);
        assertEquals(HOME + "epaper/epa1,12", lastUrl(epa));
        link(epa, "/lokales/");
        assertNull(AppHost.nextStarted(300));

        // The logo on the EPA screen starts the main browser with HOME and finishes the EPA
        // screen.
        tap(epa, R.id.toolbar_logo);
        Intent home = AppHost.nextStarted(1000);
        assertEquals(MainBrowserActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(HOME, home.getStringExtra("url"));
        assertTrue(epa.isFinishing());

        // back at the end of its history, the overview screen closes
        assertSame(overview, host.settle(300));
        overview.onBackPressed();
        // With no history left, back first loads about:blank and then finishes the screen.
        assertEquals("about:blank", lastUrl(overview));
        assertTrue(overview.isFinishing());
    }

    @Test
    public void backClosesVideoMenusAndLoginLayerThenGoesBackInHistoryThenLeaves() throws Exception {
        Activity main = startApp();
        WebView web = main.findViewById(R.id.mainWebView);
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // A one-element array lets the lambda record that the custom-view callback ran.
        boolean[] videoHidden = {false};
        // A fullscreen custom view is shown, as for a video, and the drawer is opened on top of
        // it; the first back must hide only the video and leave the drawer open.
        shadowOf(web).getWebChromeClient().onShowCustomView(new FrameLayout(main), () -> videoHidden[0] = true);
        tap(main, R.id.toolbar_menu_inactive);
        AppHost.waitFor(() -> drawer.isDrawerOpen(GravityCompat.START), 2000);

        back(main);
        assertTrue(videoHidden[0]);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Each back closes one thing, in this order: the drawer, the overflow list, then the login
        // layer.
        back(main);
        assertTrue(AppHost.waitFor(() -> !drawer.isDrawerOpen(GravityCompat.START), 2000));

        tap(main, R.id.toolbar_more);
        back(main);
        assertFalse(main.findViewById(R.id.list_overflow).isShown());
        tap(main, R.id.toolbar_login);
        AppHost.waitFor(() -> main.findViewById(R.id.login_content).isShown(), 1000);
        back(main);
        assertFalse(main.findViewById(R.id.login_content).isShown());

        // the engine has two pages in its history
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "abo/");
        back(main);
        // With history, back calls goBack exactly once and starts nothing; with no layer open and
        // no history, the next back starts an Intent with CATEGORY_HOME.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(AppHost.nextStarted(100));
        back(main);
        assertTrue(AppHost.nextStarted(500).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void pullToRefreshReloadsWhereOnAndLongPauseReloadsTheStartPage() throws Exception {
        Activity main = startApp();
        WebView web = main.findViewById(R.id.mainWebView);
        SwipeRefreshLayout pull = main.findViewById(R.id.webView_pull);
        assertTrue(pull.isEnabled());

        // back in the history from the in-app page to the start page: the pull reloads the page shown
        link(main, "http://abo.localhost:8080/abo/");
        backInHistory(main, HOME, "http://abo.localhost:8080/abo/");
        // The test sets the refreshing state itself and calls the layout's listener, read from its
        // private mListener field, as the layout does when a pull ends.
        pull.setRefreshing(true);
        // the pull ends: the layout calls its listener
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // The reload goes to HOME, the current page after going back, and the spinner is switched
        // off afterwards.
        assertEquals(HOME, lastUrl(main));
        assertTrue(AppHost.waitFor(() -> !pull.isRefreshing(), 1000));

        // the page fails to load while online: the engine reports the error, the offline page of the APK is shown
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", HOME);
        AppHost.waitFor(() -> false, 100);
        // A load error while online replaces the page with the offline page from the APK's assets.
        assertEquals("file:///android_asset/offline.html", lastUrl(main));
        // the pull from the offline page loads the start page again
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertEquals(HOME, lastUrl(main));
        assertTrue(AppHost.waitFor(() -> !pull.isRefreshing(), 1000));

        ((MainBrowserJavaScriptInterface) shadowOf(web).getJavascriptInterface("Android")).enablePullToRefresh(false);
        assertTrue(AppHost.waitFor(() -> !pull.isEnabled(), 1000));

        link(main, "http://abo.localhost:8080/abo/");
        // After 10 s away the shown page stays; after 601 s the start page is loaded again, so the
        // limit lies between those two values.
        away(10);
        assertEquals("http://abo.localhost:8080/abo/", lastUrl(main));
        away(601);
        assertEquals(HOME, lastUrl(main));
    }

    private Activity startApp() throws Exception {
        server = PublisherServer.start(8080);
        host.launch(StartUpActivity.class);
        return host.settle(1500);
    }

    /** The user leaves the app for that many seconds and comes back. */
    private void away(int seconds) {
        // The stored pause time is written between stop and restart, so the resume sees it: for
        // 601 it is now minus 601000 ms, and 1000L keeps the product a long.
        host.top().pause().stop();
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.TIME_ONPAUSE,
                String.valueOf(System.currentTimeMillis() - seconds * 1000L));
        host.top().restart().resume();
        AppHost.waitFor(() -> false, 200);
    }

    /** A link on the page: the engine asks the app's WebViewClient. */
    private static void link(Activity activity, String url) {
        WebView web = activity.findViewById(R.id.mainWebView);
        // The return value of shouldOverrideUrlLoading is not checked; the effects are read from
        // started Intents and from the loaded URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        AppHost.waitFor(() -> false, 100);
    }

    private static void back(Activity activity) {
        activity.onBackPressed();
        AppHost.waitFor(() -> false, 300);
    }

    private static void assertStaysAndLoads(Activity main, String url, String loaded) {
        link(main, url);
        // Staying means no screen starts within 300 ms and the WebView has loaded the expected
        // URL.
        assertNull(AppHost.nextStarted(300));
        assertEquals(loaded, lastUrl(main));
    }

    private static Intent opened(Activity main, String url, Class<?> screen) {
        link(main, url);
        Intent next = AppHost.nextStarted(1000);
        // Only the started screen's class is checked; callers check the extras on the returned
        // Intent.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Intent other(Activity main, String url, String action) {
        link(main, url);
        Intent next = AppHost.nextStarted(1000);
        // Only the action is checked here; callers check data, package and extras on the returned
        // Intent.
        assertEquals(action, next.getAction());
        return next;
    }
}
