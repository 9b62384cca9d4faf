/*
 * Robolectric tests that launch the app through StartUpActivity against a PublisherServer on port
 * 8080, take the main browser it opens, and then tap toolbar buttons, click rows of the drawer,
 * overflow and bottom-bar lists, and feed events to the WebView's clients. Results are read back
 * in several ways: the next Intent AppHost saw started, the last URL the shadowed WebView loaded,
 * the latest toast, and row background colours. The static helpers network, backInHistory, lastUrl
 * and tap are also used by MainBrowserRoutingTest. Each UI helper pauses briefly after acting, so
 * that work the app posted to the main looper runs before the next assertion.
 */
package de.pelsavia.framework.module.mainbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.settings.MainSettingsActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * The main browser's menus (drawer, bottom bar, overflow) built from the config, and its toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class MainBrowserMenuTest {

    /**
     * Base URL of the PublisherServer started in startApp; expected URLs are built by appending
     * paths to it.
     */
    private static final String HOME = "http://localhost:8080/";
    /**
     * A page on a subdomain of the same host that the main browser keeps and loads itself instead
     * of starting another screen, as the routing test's assertStaysAndLoads also shows.
     */
    private static final String ABO = "http://abo.localhost:8080/abo/";

    /**
     * JUnit makes a new instance for each test, so each test gets its own AppHost and launched
     * activities are not carried over.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by startApp, which every test here calls, so stopServer needs no null check.
     */
    private PublisherServer server;

    @After
    public void stopServer() {
        server.stop();
        // FcmsProperties is a singleton that outlives the test; removing the key set by
        // htmlNavigationTakesTheMenuButtonAndLocksTheDrawer lets later tests build their menus
        // without HTML navigation.
        FcmsProperties.getInstance().remove("navigation.triggerHtmlNavigation");
    }

    @Test
    public void drawerFromConfigOpensOnMenuButtonAndItsWebEntryOpensThePage() throws Exception {
        Activity main = startApp();
        DrawerLayout drawer = main.findViewById(R.id.drawer);

        // The inactive menu button opens the drawer; opening is animated, so the check polls for
        // up to two seconds.
        tap(main, R.id.toolbar_menu_inactive);
        assertTrue(AppHost.waitFor(() -> drawer.isDrawerOpen(GravityCompat.START), 2000));
        // While the drawer is open, the toolbar shows the active variant of the menu button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_menu_active).getVisibility());
        // the four entry types get their rows; the shown page's entry is highlighted
        assertNotNull(row(main, R.id.list_sideways, 2).findViewById(R.id.mProgressbar));
        assertNotNull(row(main, R.id.list_overflow, 1).findViewById(R.id.list_entry_switch));
        assertNotNull(((ViewGroup) main.findViewById(R.id.commandNavi)).getChildAt(2).findViewById(R.id.list_entry_counter));
        assertEquals(color(main, R.color.listViewEntry_active), background(row(main, R.id.list_sideways, 0)));
        assertEquals(color(main, R.color.listViewEntry_inactive), background(row(main, R.id.list_sideways, 1)));
        // Row 8 of the drawer shows the app version as three dot-separated numbers, e.g. "Version
        // 1.2.3".
        assertTrue(text(row(main, R.id.list_sideways, 8)).matches("Version \\d+\\.\\d+\\.\\d+"));

        // Row 1 is the inactive web entry: clicking it starts the overview screen with the entry's
        // absolute URL and closes the drawer again.
        click(main, R.id.list_sideways, 1);

        // nextStarted waits for the next Intent the app starts; in the offline test below it
        // returns null when nothing starts within the wait.
        Intent next = AppHost.nextStarted(1000);
        assertEquals(OverviewPageBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(HOME + "lokales/", next.getStringExtra("url"));
        assertTrue(AppHost.waitFor(() -> !drawer.isDrawerOpen(GravityCompat.START), 2000));
    }

    @Test
    public void nativeAndScriptEntriesRunTheirActions() throws Exception {
        Activity main = startApp();

        tap(main, R.id.toolbar_more);
        AppHost.waitFor(() -> main.findViewById(R.id.list_overflow).isShown(), 1000);
        // Overflow row 0 is a native share entry: it sends ACTION_SEND with the shown page's URL
        // as text, and the overflow list is hidden afterwards.
        click(main, R.id.list_overflow, 0);
        Intent share = AppHost.nextStarted(1000);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(HOME, share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(AppHost.waitFor(() -> !main.findViewById(R.id.list_overflow).isShown(), 1000));

        // Row 1 is a script entry: instead of starting anything, it loads its javascript: URL into
        // the main WebView, calling the page's callback with 'locate'.
        click(main, R.id.list_overflow, 1);
        assertEquals("javascript:fcmsLib_Utils_Android.callback('locate', null);", lastUrl(main));

        // Row 2 starts the settings screen and passes 2001 as targetCode.
        click(main, R.id.list_overflow, 2);
        Intent settings = AppHost.nextStarted(1000);
        assertEquals(MainSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(2001, settings.getIntExtra("targetCode", 0));

        // Drawer rows 7, 6 and 4 are native entries too: the store page for this package, a mail
        // Intent with the feedback address, and the login layer.
        click(main, R.id.list_sideways, 7);
        assertEquals("market://details?id=" + main.getPackageName(), AppHost.nextStarted(1000).getDataString());

        click(main, R.id.list_sideways, 6);
        Intent mail = AppHost.nextStarted(1000);
        assertArrayEquals(new String[]{"feedback@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(main, R.id.list_sideways, 4);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.login_content).isShown(), 1000));
    }

    @Test
    public void bottomBarHidesOnScrollDownShowsOnScrollUpAndStaysAfterAClick() throws Exception {
        Activity main = startApp();
        View bar = main.findViewById(R.id.commandNavi);
        WebView web = main.findViewById(R.id.mainWebView);
        assertTrue(AppHost.waitFor(() -> bar.getVisibility() == View.VISIBLE, 1000));

        // After 300 px down and 100 px back up, the page is still 200 px from the top, yet the bar
        // shows again, so the scroll direction decides, not whether the page is at its top.
        web.scrollBy(0, 300);
        assertTrue(AppHost.waitFor(() -> bar.getVisibility() != View.VISIBLE, 1000));
        web.scrollBy(0, -100);
        assertTrue(AppHost.waitFor(() -> bar.getVisibility() == View.VISIBLE, 1000));

        ((ViewGroup) bar).getChildAt(2).performClick();
        // A condition that is never true makes waitFor wait the full 300 ms, which gives the
        // click's queued work time to run.
        AppHost.waitFor(() -> false, 300);
        // Bottom-bar item 2 is a script entry with callback 'themes', and clicking it does not
        // hide the bar.
        assertEquals("javascript:fcmsLib_Utils_Android.callback('themes', null);", lastUrl(main));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void shownPageIsHighlightedAndOfflineWebEntriesAreDisabled() throws Exception {
        Activity main = startApp();
        WebView web = main.findViewById(R.id.mainWebView);
        ViewGroup bar = main.findViewById(R.id.commandNavi);

        // Reporting HOME as finished marks the start page's bottom-bar item active and leaves item
        // 1 inactive.
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        AppHost.waitFor(() -> false, 300);
        assertEquals(color(main, R.color.listViewEntry_active), background(bar.getChildAt(0)));
        assertEquals(color(main, R.color.listViewEntry_inactive), background(bar.getChildAt(1)));

        // With no active network, the web entry in drawer row 1 gets the offline background;
        // clicking it starts nothing and only shows the offline toast.
        network(main, false);
        tap(main, R.id.toolbar_menu_inactive);
        AppHost.waitFor(() -> ((DrawerLayout) main.findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.START), 2000);
        assertEquals(color(main, R.color.listViewEntry_background_offline_color), background(row(main, R.id.list_sideways, 1)));
        click(main, R.id.list_sideways, 1);
        assertNull(AppHost.nextStarted(500));
        assertEquals(main.getString(R.string.feedback_user_offline), ShadowToast.getTextOfLatestToast());

        // the logo, too, only says that the app is offline
        ShadowToast.reset();
        tap(main, R.id.toolbar_logo);
        assertEquals(main.getString(R.string.feedback_user_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void htmlNavigationTakesTheMenuButtonAndLocksTheDrawer() throws Exception {
        startApp();
        String script = "javascript:fcmsLib_Utils_Android.callback('navigation', null);";
        // The property is set after the main screen built its menus, so only a screen created
        // afterwards reads it; the link below opens such a screen.
        FcmsProperties.getInstance().setProperty("navigation.triggerHtmlNavigation", script);
        // the next screen builds its menus with the setting
        WebView web = host.top().get().findViewById(R.id.mainWebView);
        // Routing "/lokales/" from the main WebView starts OverviewPageBrowserActivity, and settle
        // returns that new screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "/lokales/");
        Activity overview = host.settle(1000);
        DrawerLayout drawer = overview.findViewById(R.id.drawer);
        // With HTML navigation the drawer is locked closed, and a tap on the menu button loads the
        // configured script into the page instead of opening the drawer.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        tap(overview, R.id.toolbar_menu_inactive);
        AppHost.waitFor(() -> false, 500);

        assertEquals(script, lastUrl(overview));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void toolbarButtons() throws Exception {
        Activity main = startApp();
        WebView web = main.findViewById(R.id.mainWebView);
        View overflow = main.findViewById(R.id.list_overflow);

        // the menu key is not the app's: it is left to the system
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

        // The more button toggles the overflow list: the first tap shows it and the second hides
        // it; the login button toggles the login layer the same way.
        tap(main, R.id.toolbar_more);
        assertTrue(AppHost.waitFor(overflow::isShown, 1000));
        tap(main, R.id.toolbar_more);
        assertTrue(AppHost.waitFor(() -> !overflow.isShown(), 1000));

        tap(main, R.id.toolbar_login);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.login_content).isShown(), 1000));
        tap(main, R.id.toolbar_login);
        assertTrue(AppHost.waitFor(() -> !main.findViewById(R.id.login_content).isShown(), 1000));

        // a page of an in-app domain is shown: the logo goes home
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ABO);
        // While the in-app ABO page is shown, the logo loads HOME in the same WebView instead of
        // starting a screen.
        tap(main, R.id.toolbar_logo);
        assertEquals(HOME, lastUrl(main));
        // back in the history from the in-app page to the start page: refresh loads the page shown
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ABO);
        // After going back, the shadow's last loaded URL is still ABO, but refresh loads HOME, the
        // history's current page.
        backInHistory(main, HOME, ABO);
        assertEquals(ABO, lastUrl(main));
        tap(main, R.id.toolbar_refresh);
        assertEquals(HOME, lastUrl(main));

        // The search button starts the overview screen on the archive page.
        tap(main, R.id.toolbar_search);
        Intent search = AppHost.nextStarted(1000);
        assertEquals(OverviewPageBrowserActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(HOME + "archiv/", search.getStringExtra("url"));
    }

    /**
     * Takes the activity on top after up to 1.5 s as the main browser, then waits until the bottom
     * bar has its four configured items, because the tests address those items by position.
     */
    private Activity startApp() throws Exception {
        server = PublisherServer.start(8080);
        host.launch(StartUpActivity.class);
        Activity main = host.settle(1500);
        AppHost.waitFor(() -> ((ViewGroup) main.findViewById(R.id.commandNavi)).getChildCount() == 4, 1000);
        return main;
    }

    /** The network goes away or comes back, as the system announces it. */
    static void network(Activity activity, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network info is what the app reads: a connected Wi-Fi NetworkInfo
        // when on, null when off.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // CONNECTIVITY_ACTION announces the change as the system would; the pause after it lets
        // the broadcast be handled before the caller asserts.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.waitFor(() -> false, 100);
    }

    /** The engine has the two pages in its history; the user presses back. */
    static void backInHistory(Activity activity, String before, String last) {
        WebView web = activity.findViewById(R.id.mainWebView);
        // Entries are pushed oldest first, so last is the current page when onBackPressed goes
        // back to before.
        shadowOf(web).pushEntryToHistory(before);
        shadowOf(web).pushEntryToHistory(last);
        activity.onBackPressed();
    }

    static String lastUrl(Activity activity) {
        // Robolectric's shadow records the URL last passed to loadUrl, including javascript: URLs
        // the app uses to call the page.
        return shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl();
    }

    /** A tap on a toolbar button; the user's next tap comes in a later frame. */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The 200 ms pause is the later frame the user's next tap would come in.
        AppHost.waitFor(() -> false, 200);
    }

    private static View row(Activity activity, int list, int n) {
        ListView view = activity.findViewById(list);
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so rows
        // outside the visible part of the list can still be checked and clicked.
        return view.getAdapter().getView(n, null, view);
    }

    private static void click(Activity activity, int list, int n) {
        ListView view = activity.findViewById(list);
        // The position is passed both as position and as id.
        view.performItemClick(row(activity, list, n), n, n);
        AppHost.waitFor(() -> false, 200);
    }

    private static String text(View row) {
        return ((android.widget.TextView) row.findViewById(R.id.list_entry_text)).getText().toString();
    }

    private static int background(View row) {
        // Assumes the row background is a plain ColorDrawable; any other drawable makes the cast
        // fail.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private static int color(Activity activity, int id) {
        // Resolves a colour resource to the same ARGB int that background returns, so the two
        // compare directly.
        return activity.getResources().getColor(id);
    }
}
