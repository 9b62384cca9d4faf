package de.pelsavia.framework.module.mainbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.module.mainbrowser.utilities.MainBrowserJavaScriptInterface;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * The page's interface "Android" in the main browser, its date picker and the customer-topic
 * counter, from the start. The test plays the page: it calls the interface as the page's script would.
 */
@RunWith(RobolectricTestRunner.class)
public class PageInterfaceTest {

    private static final String COUNT = "/_fWS/json/customertopic/0/count";
    /** 2024-05-01, -02 and -03, each 12:00 UTC, in Unix seconds. */
    private static final String[] DAYS = {"1714564800", "1714651200", "1714737600"};

    private final AppHost host = new AppHost();
    private PublisherServer server;
    private Activity main;
    private WebView web;
    private MainBrowserJavaScriptInterface page;

    @Before
    public void startApp() throws Exception {
        server = PublisherServer.start(8080);
        host.launch(StartUpActivity.class);
        main = host.settle(1500);
        assertTrue(String.valueOf(main), main instanceof MainBrowserActivity);
        web = main.findViewById(R.id.mainWebView);
        page = (MainBrowserJavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pageSetsBadgeAndPullToRefreshAndLoadsUrls() {
        page.setPublisherBadge(2);
        page.enablePullToRefresh(false);
        AppHost.waitFor(() -> false, 100);
        ImageView logo = main.findViewById(R.id.toolbar_logo);
        assertEquals(R.drawable.ic_logo_2, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertFalse(main.findViewById(R.id.webView_pull).isEnabled());
        page.enablePullToRefresh(true);
        AppHost.waitFor(() -> false, 100);
        assertTrue(main.findViewById(R.id.webView_pull).isEnabled());

        page.loadCustomUrl("localhost:8080/lokales/");
        AppHost.waitFor(() -> false, 100);
        assertEquals("http://localhost:8080/lokales/", web.getUrl());
        assertEquals("Es wird folgende Url geladen: http://localhost:8080/lokales/", ShadowToast.getTextOfLatestToast());
        // the engine's history of the pages shown
        shadowOf(web).pushEntryToHistory("http://localhost:8080/");
        shadowOf(web).pushEntryToHistory("http://localhost:8080/lokales/");
        page.historyBack();
        AppHost.waitFor(() -> false, 100);
        assertEquals("http://localhost:8080/", web.getUrl());
    }

    @Test
    public void pageReadsUserAgentCookiesAndSwitchesDebugLogs() {
        assertEquals(1, page.getCookieCount());
        page.getUserAgent();
        AppHost.waitFor(() -> false, 100);
        String log = shadowOf(web).getLastLoadedUrl();
        assertTrue(log, log.startsWith("javascript:console.log(") && log.contains("fcmsWebApp\\/10.0-10010 (Android "));

        login();
        page.getCookie("");
        AppHost.waitFor(() -> false, 100);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("fCMSaUTh="));

        page.enableDebugLogs(true);
        page.makeOEWACommit("/lokales/");
        assertTrue(ShadowLog.getLogsForTag("MainBrowserJavaScriptInterface").stream().anyMatch(l -> l.type == Log.INFO && l.msg.equals("contentPath: /lokales/")));
        page.enableDebugLogs(false);
    }

    @Test
    public void datePickerOffersTheGivenDaysAndSendsThePickedOne() {
        page.initDatePicker();
        AppHost.waitFor(() -> false, 100);
        assertTrue(texts(AppHost.dialog()).contains("Bitte warten"));
        page.addDatePickerValues(DAYS);
        page.openDatePicker("1714521600", "1714780800");
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() instanceof DatePickerDialog, 2000));
        DatePickerDialog picker = (DatePickerDialog) AppHost.dialog();
        assertEquals(1714521600000L, picker.getDatePicker().getMinDate());
        assertEquals(1714780800000L, picker.getDatePicker().getMaxDate());

        picker.updateDate(2024, 4, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> false, 100);
        assertEquals("javascript:fcmsLib_Utils_Android.callback('selectDate', 1714651200);", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void datePickerRefusesBadValuesAndDaysWithoutIssue() {
        page.initDatePicker();
        page.addDatePickerValues(DAYS);
        page.openDatePicker("gestern", "heute");
        AppHost.waitFor(() -> false, 100);
        assertEquals("Fehler beim Erstellen des Datepickers, bitte laden Sie die Seite neu und probieren es erneut.", ShadowToast.getTextOfLatestToast());

        page.initDatePicker();
        page.addDatePickerValues(new String[]{DAYS[0], DAYS[2]});
        page.openDatePicker("1714521600", "1714780800");
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() instanceof DatePickerDialog, 2000));
        DatePickerDialog picker = (DatePickerDialog) AppHost.dialog();
        picker.updateDate(2024, 4, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> false, 100);
        assertEquals("Für diesen Tag ist keine Ausgabe vorhanden.", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("selectDate"));
    }

    @Test
    public void themesCounterShowsTheReadersTopicCountAfterLoginAndOnEachResume() {
        assertTrue(AppHost.waitFor(() -> server.requests().contains(COUNT), 2000));
        assertFalse(texts(main.findViewById(R.id.commandNavi)).contains("3"));

        login();
        assertTrue(AppHost.waitFor(() -> texts(main.findViewById(R.id.commandNavi)).contains("3"), 3000));

        int counted = Collections.frequency(server.requests(), COUNT);
        host.backgroundAndReturn();
        assertTrue(AppHost.waitFor(() -> Collections.frequency(server.requests(), COUNT) > counted, 2000));
    }

    private void login() {
        main.findViewById(R.id.toolbar_login).performClick();
        AppHost.waitFor(() -> main.findViewById(R.id.login_initscreen_loggedout_log_text) != null, 2000);
        main.findViewById(R.id.login_initscreen_loggedout_log_text).performClick();
        AppHost.waitFor(() -> main.findViewById(R.id.login_screen_login_username_edit) != null, 2000);
        ((TextView) main.findViewById(R.id.login_screen_login_username_edit)).setText("max");
        ((TextView) main.findViewById(R.id.login_screen_login_pass_edit)).setText("geheim");
        main.findViewById(R.id.login_screen_login_button_ok).performClick();
        assertTrue(AppHost.waitFor(() -> "Sie sind jetzt angemeldet.".equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    private static List<String> texts(Object dialogOrView) {
        List<String> texts = new ArrayList<>();
        if (dialogOrView != null) {
            AppHost.texts(dialogOrView instanceof View ? (View) dialogOrView
                    : ((android.app.Dialog) dialogOrView).getWindow().getDecorView(), texts);
        }
        return texts;
    }
}
