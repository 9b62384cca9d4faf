/*
 * Robolectric tests that call the MainBrowserJavaScriptInterface registered under "Android", the
 * way the page's script would. They check the app's answers: return values, toasts, dialogs,
 * started screens, requests to the PublisherServer, and javascript: URLs loaded back into the
 * WebView. Before each test, startApp registers free storage with ShadowStatFs, launches the
 * start-up screen and keeps the main browser, its WebView and the interface in fields. Helpers log
 * in through the login layer, download an issue through the download dialog and e-reader, find
 * dialog buttons by label, and collect texts through AppHost. Several tests first call download,
 * which leaves issue 13 on disk.
 */
package de.pelsavia.framework.module.mainbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.mainbrowser.utilities.MainBrowserJavaScriptInterface;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.push.autodownload.view.AutoDownloadDialogActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * The page's interface "Android" in the main browser (with the issues the app downloaded), its
 * date picker and the customer-topic counter, from the start. The test plays the page: it calls the interface as the page's script would.
 */
@RunWith(RobolectricTestRunner.class)
public class PageInterfaceTest {

    /**
     * Path of the customer-topic count request; tests count how often it appears in the server's
     * request log.
     */
    private static final String COUNT = "/_fWS/json/customertopic/0/count";
    /** 2024-05-01, -02 and -03, each 12:00 UTC, in Unix seconds. */
    private static final String[] DAYS = {"1714564800", "1714651200", "1714737600"};

    private final AppHost host = new AppHost();
    private PublisherServer server;
    /**
     * Filled in startApp and used by every test and helper.
     */
    private Activity main;
    private WebView web;
    private MainBrowserJavaScriptInterface page;

    @Before
    public void startApp() throws Exception {
        server = PublisherServer.start(8080);
        // Robolectric reports no free storage; the download needs some
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        host.launch(StartUpActivity.class);
        main = host.settle(1500);
        // The start must end in the main browser; the activity is added to the message so a wrong
        // screen shows up in the failure.
        assertTrue(String.valueOf(main), main instanceof MainBrowserActivity);
        web = main.findViewById(R.id.mainWebView);
        // The object the WebView shadow recorded for "Android", i.e. the one the page's script
        // calls.
        page = (MainBrowserJavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pageSetsBadgeAndPullToRefreshAndLoadsUrls() {
        // Badge 2 sets the logo to ic_logo_2; both calls post their UI work, hence the pause
        // before the checks.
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
        // a URL with its own scheme is loaded as given
        page.loadCustomUrl("https://localhost:8080/archiv/");
        AppHost.waitFor(() -> false, 100);
        assertEquals("https://localhost:8080/archiv/", web.getUrl());
        // the engine's history of the pages shown
        shadowOf(web).pushEntryToHistory("http://localhost:8080/");
        shadowOf(web).pushEntryToHistory("http://localhost:8080/lokales/");
        // historyBack goes back in the engine's history, so the WebView's URL becomes the earlier
        // entry.
        page.historyBack();
        AppHost.waitFor(() -> false, 100);
        assertEquals("http://localhost:8080/", web.getUrl());
    }

    @Test
    public void pageReadsUserAgentCookiesAndSwitchesDebugLogs() {
        // Before login, the WebView holds exactly one cookie.
        assertEquals(1, page.getCookieCount());
        // The user agent is not returned; it is written into the page as a console.log call, which
        // contains the app's own agent part with its slash escaped.
        page.getUserAgent();
        AppHost.waitFor(() -> false, 100);
        String log = shadowOf(web).getLastLoadedUrl();
        assertTrue(log, log.startsWith("javascript:console.log(") && log.contains("fcmsWebApp\\/10.0-10010 (Android "));

        login();
        // The cookies are answered through a loaded URL, which after login contains the auth
        // cookie's name.
        page.getCookie("");
        AppHost.waitFor(() -> false, 100);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("fCMSaUTh="));

        // With debug logs on, the OEWA commit logs its content path at INFO under the interface's
        // tag; the logs are switched off again at the end.
        page.enableDebugLogs(true);
        page.makeOEWACommit("/lokales/");
        assertTrue(ShadowLog.getLogsForTag("MainBrowserJavaScriptInterface").stream().anyMatch(l -> l.type == Log.INFO && l.msg.equals("contentPath: /lokales/")));
        page.enableDebugLogs(false);
    }

    @Test
    public void datePickerOffersTheGivenDaysAndSendsThePickedOne() {
        // initDatePicker shows a waiting dialog until openDatePicker replaces it; the bounds come
        // in Unix seconds and are set in milliseconds, so 1714521600 becomes 1714521600000.
        page.initDatePicker();
        AppHost.waitFor(() -> false, 100);
        assertTrue(texts(AppHost.dialog()).contains("Bitte warten"));
        page.addDatePickerValues(DAYS);
        page.openDatePicker("1714521600", "1714780800");
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() instanceof DatePickerDialog, 2000));
        DatePickerDialog picker = (DatePickerDialog) AppHost.dialog();
        assertEquals(1714521600000L, picker.getDatePicker().getMinDate());
        assertEquals(1714780800000L, picker.getDatePicker().getMaxDate());

        // Months count from zero, so (2024, 4, 2) is 2 May, which matches DAYS[1]; the callback
        // passes that value, 1714651200, as it was given.
        picker.updateDate(2024, 4, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> false, 100);
        assertEquals("javascript:fcmsLib_Utils_Android.callback('selectDate', 1714651200);", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void datePickerRefusesBadValuesAndDaysWithoutIssue() {
        page.initDatePicker();
        page.addDatePickerValues(DAYS);
        // Bounds that are not numbers cannot build the picker and produce the error toast instead.
        page.openDatePicker("gestern", "heute");
        AppHost.waitFor(() -> false, 100);
        assertEquals("Fehler beim Erstellen des Datepickers, bitte laden Sie die Seite neu und probieren es erneut.", ShadowToast.getTextOfLatestToast());

        page.initDatePicker();
        // Without the value for 2 May, picking that day gives the no-issue toast and sends no
        // selectDate callback.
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
        // The count is requested at start already, but before login the bar shows no count.
        assertTrue(AppHost.waitFor(() -> server.requests().contains(COUNT), 2000));
        assertFalse(texts(main.findViewById(R.id.commandNavi)).contains("3"));

        login();
        // After login, the bottom bar shows the count 3.
        assertTrue(AppHost.waitFor(() -> texts(main.findViewById(R.id.commandNavi)).contains("3"), 3000));

        int counted = Collections.frequency(server.requests(), COUNT);
        // Every return from the background sends another count request.
        host.backgroundAndReturn();
        assertTrue(AppHost.waitFor(() -> Collections.frequency(server.requests(), COUNT) > counted, 2000));
    }

    @Test
    public void downloadedIssueIsListedWithItsPreviewUntilThePageDeletesIt() throws Exception {
        // With nothing downloaded, the ids are an empty JSON array and the issues an empty data
        // object.
        assertEquals("[]", page.getOfflineEpaperIds());
        // the first call after the start's caching shows no toast
        assertEquals("{\"data\":{}}", page.getOfflineEpapers());
        // After the download, both lists contain issue 13 with its name and date, and its preview
        // comes back Base64 encoded, byte for byte equal to the file.
        download("13");

        assertEquals("[13]", page.getOfflineEpaperIds());
        JSONObject issue = new JSONObject(page.getOfflineEpapers()).getJSONObject("data").getJSONObject("13");
        assertEquals("Kreisausgabe", issue.getString("issueName"));
        assertEquals("14.05.2024", issue.getString("date"));
        EpaperDirFactory dirs = new EpaperDirFactory();
        assertArrayEquals(Files.readAllBytes(dirs.getPreviewImage(13).toPath()), Base64.decode(page.getBase64EpaperPreview("13"), Base64.DEFAULT));
        // Unknown id 0 and an empty id both give an empty string rather than an error.
        assertEquals("", page.getBase64EpaperPreview("0"));
        assertEquals("", page.getBase64EpaperPreview(""));

        // Deleting removes the list entry and the issue's directory; the next listing, now empty,
        // shows the no-issues toast.
        page.deleteOfflineEpaper(new int[]{13});
        assertEquals("[]", page.getOfflineEpaperIds());
        assertFalse(new File(dirs.getEpaperBasePath(13)).exists());
        assertEquals("{\"data\":{}}", page.getOfflineEpapers());
        AppHost.waitFor(() -> false, 100);
        assertEquals("In der Bibliothek sind noch keine Ausgaben für die Offline-Nutzung vorhanden.", ShadowToast.getTextOfLatestToast());
        // an id that is no number
        page.openEpaper("abc");
        assertTrue(AppHost.waitFor(() -> main.getString(R.string.open_ePaper_error).equals(ShadowToast.getTextOfLatestToast()), 2000));
    }

    @Test
    public void updateEpaperAsksThenOpensTheIssueOnDiskOrDeletesAndDownloadsItAgain() {
        download("13");

        // updateEpaper asks in a dialog; declining opens the issue in the reader and keeps its
        // stored path.
        page.updateEpaper("13");
        assertTrue(AppHost.waitFor(() -> texts(AppHost.dialog()).contains("Aktualisierung vorhanden."), 2000));
        button("Nein, danke.").performClick();
        assertEquals(EreaderActivity.class.getName(), AppHost.nextStarted(3000).getComponent().getClassName());
        assertFalse(TextUtils.isEmpty(SharedPrefsController.getInstance().readEpaperPath(13)));

        page.updateEpaper("13");
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() != null, 2000));
        // Accepting clears the stored path and deletes the directory, so the issue then opens
        // through the download dialog.
        button("Ja, bitte aktualisieren.").performClick();
        assertTrue(AppHost.waitFor(() -> TextUtils.isEmpty(SharedPrefsController.getInstance().readEpaperPath(13)), 2000));
        assertFalse(new File(new EpaperDirFactory().getEpaperBasePath(13)).exists());
        // not on disk any more: the issue opens through the download dialog
        assertEquals(AutoDownloadDialogActivity.class.getName(), AppHost.nextStarted(3000).getComponent().getClassName());
    }

    @Test
    public void automaticDownloadIconsShowTheEditionsTheReaderSubscribed() {
        // The answer is a showAutomaticDownloadIcons call loaded into the page, with an empty list
        // before any subscription.
        page.triggerShowAutomaticDownloadIcons();
        assertTrue(AppHost.waitFor(() -> "javascript:showAutomaticDownloadIcons([]);".equals(shadowOf(web).getLastLoadedUrl()), 3000));

        page.openEpaper("13");
        Activity dialog = host.settle(1500);
        assertTrue(String.valueOf(dialog), dialog instanceof AutoDownloadDialogActivity);
        // Switching on automatic download in the dialog sends a subscribe request; afterwards the
        // list holds 102.
        dialog.findViewById(R.id.auto_download_info_dialog_switch_downloader).performClick();
        assertTrue(AppHost.waitFor(() -> server.requests().contains("/_fWS/json/apnsphp_subscription/0/subscribe"), 3000));
        dialog.onBackPressed();
        host.settle(1000);

        page.triggerShowAutomaticDownloadIcons();
        assertTrue(AppHost.waitFor(() -> "javascript:showAutomaticDownloadIcons([102]);".equals(shadowOf(web).getLastLoadedUrl()), 3000));
    }

    /** The page opens the issue, the reader downloads it in the download dialog and goes back to the page. */
    private void download(String id) {
        // Opening an issue that is not on disk shows the download dialog; its download button
        // starts the reader, and the stored path for the id is filled when the download finishes,
        // within up to 15 s.
        page.openEpaper(id);
        Activity dialog = host.settle(1500);
        assertTrue(String.valueOf(dialog), dialog instanceof AutoDownloadDialogActivity);
        dialog.findViewById(R.id.auto_download_info_dialog_download_button).performClick();
        Activity reader = host.settle(1500);
        assertTrue(String.valueOf(reader), reader instanceof EreaderActivity);
        // Integer.parseInt throws for an id that is not a number, so callers of download pass
        // numeric ids.
        assertTrue(AppHost.waitFor(() -> !TextUtils.isEmpty(SharedPrefsController.getInstance().readEpaperPath(Integer.parseInt(id))), 15000));
        reader.onBackPressed();
        assertTrue(host.settle(1500) instanceof MainBrowserActivity);
    }

    private static Button button(String text) {
        Dialog dialog = AppHost.dialog();
        // button1 and button2 are the dialog's positive and negative buttons; the one with the
        // given label is returned, and if neither matches the test fails with that label.
        for (int id : new int[]{android.R.id.button1, android.R.id.button2}) {
            if (text.equals(((Button) dialog.findViewById(id)).getText().toString())) {
                return dialog.findViewById(id);
            }
        }
        throw new AssertionError(text);
    }

    /**
     * Opens the login layer, moves from its start view to the form, fills in user and password and
     * submits; the login counts as done when its success toast appears.
     */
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
        // A null dialog gives an empty list, so a check for a text fails instead of throwing; a
        // Dialog's texts are read through its window's decor view.
        if (dialogOrView != null) {
            AppHost.texts(dialogOrView instanceof View ? (View) dialogOrView
                    : ((Dialog) dialogOrView).getWindow().getDecorView(), texts);
        }
        return texts;
    }
}
