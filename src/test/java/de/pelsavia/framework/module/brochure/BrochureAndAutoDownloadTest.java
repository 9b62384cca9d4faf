/*
 * Drives the brochure and auto-download flows end to end against a local publisher server. Each
 * test starts the server on port 8080, gives the shadowed storage free space, launches the
 * start-up screen and keeps the activity it settles on as main. Issues are then opened through
 * main's web view bridge, and the dialogs, settings screens and reader are driven by clicks on
 * their views. Outcomes are read from shared preferences, from the server's subscription search
 * through abos and from shown toasts. Downloads and server calls finish asynchronously, so most
 * checks go through until, which polls while passing time in 100 ms steps.
 */
package de.pelsavia.framework.module.brochure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.module.brochure.view.BrouchureDialogActivity;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.mainbrowser.utilities.MainBrowserJavaScriptInterface;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.module.push.autodownload.view.AutoDownloadDialogActivity;
import de.pelsavia.framework.module.settings.AutoDownSettingsActivity;
import de.pelsavia.framework.module.settings.BrochureSettingsActivity;
import de.pelsavia.framework.module.settings.MainSettingsActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SharedPrefsController.GlobalePrefs;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * The dialogs before an e-paper opens (brochures, auto-download), the brochure download after
 * the issue, and the brochure and auto-download settings with the server's subscriptions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrochureAndAutoDownloadTest {

    /**
     * Launches and opens activities, and through settle gives the activity each step leads to.
     */
    private final AppHost host = new AppHost();
    /**
     * Started fresh in start and stopped in stopServer, so each test talks to its own server on
     * port 8080; abos queries it directly.
     */
    private PublisherServer server;
    /**
     * The activity start-up leads to: it holds the main web view whose bridge opens issues, and it
     * is used to read string resources.
     */
    private Activity main;

    @Before
    public void start() throws Exception {
        server = PublisherServer.start(8080);
        // Equal total, free and available block counts for external and data storage, so StatFs
        // queries on these paths see room for downloads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        host.launch(StartUpActivity.class);
        // main must carry R.id.mainWebView, since bridge looks the web view up on it.
        main = host.settle(1500);
    }

    @After
    public void stopServer() {
        // Stopping frees port 8080 for the next test's server.
        server.stop();
    }

    @Test
    public void brochureDialogShowsIssueAndBrochuresAndHandsOnTheChoice() {
        // The auto-download dialog pref is left unset here, and issue 12 has brochures, so its
        // bridge call opens the brochure dialog first.
        BrouchureDialogActivity dialog = openBrochureDialog();
        List<String> texts = texts(dialog);
        // The dialog lists the issue's edition with its date and size line and both brochure
        // names; containsAll ignores their order and any other texts.
        assertTrue(texts.containsAll(List.of("Stadtausgabe", "14.05.2024 | 0.0 MB", "Baumarkt", "Frischemarkt", "13.05.2024 | 0.0 MB")));
        // The button says Weiter because another dialog still follows; once
        // SETTINGS_AUTO_DOWNLAD_SHOWDIALOG is "false" the same button says Herunterladen.
        assertEquals("Weiter", ((TextView) dialog.findViewById(R.id.brochure_info_dialog_download_button)).getText().toString());

        brochureSwitch(dialog, "Frischemarkt").setChecked(true);
        dialog.findViewById(R.id.brochure_info_dialog_download_button).performClick();
        // nextStarted gives the intent of the next started activity, so the check sees where the
        // click leads without settling the dialog.
        Intent next = AppHost.nextStarted(2000);
        assertEquals(AutoDownloadDialogActivity.class.getName(), next.getComponent().getClassName());
        // The chosen Frischemarkt brochure travels on as issue id 32 in the initValues JSON under
        // relatedIssues; the exact array match shows Baumarkt, left off, is not in it.
        assertTrue(next.getStringExtra("initValues").contains("\"relatedIssues\":[\"32\"]"));
    }

    @Test
    public void chosenBrochureIsDownloadedAfterTheIssueAndTheUserIsTold() {
        // With the auto-download dialog turned off, the brochure dialog's button downloads at once
        // instead of leading to another dialog.
        SharedPrefsController.getInstance().writeValue(GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG, "false");
        BrouchureDialogActivity dialog = openBrochureDialog();
        assertEquals("Herunterladen", ((TextView) dialog.findViewById(R.id.brochure_info_dialog_download_button)).getText().toString());
        brochureSwitch(dialog, "Frischemarkt").setChecked(true);
        dialog.findViewById(R.id.brochure_info_dialog_download_button).performClick();
        // The issue opens in the reader while the chosen brochure is fetched behind it.
        assertTrue(host.settle(1500) instanceof EreaderActivity);

        // A stored path marks a finished download: brochure 32 gets up to 40 s, polled every 100
        // ms, issue 12 itself must be stored too, and the unchosen brochure 31 must not be.
        assertTrue(until(() -> stored(32), 40000));
        assertTrue(stored(12));
        assertFalse(stored(31));
        // The expected text is the resource with its bibliothek_reg placeholder swapped for the
        // final_name_bibliothek string, so it matches the shown toast exactly.
        String told = main.getString(R.string.brochure_notify_toast).replace("bibliothek_reg", main.getString(R.string.final_name_bibliothek));
        // after the brochure is stored its page is rendered (the app waits 10 s a page), then the user is told
        assertTrue(until(() -> ShadowToast.showedToast(told), 20000));
    }

    @Test
    public void userIsToldWhenTheChosenBrochuresAreDoneThoughOneWasStoredBefore() {
        SharedPrefsController.getInstance().writeValue(GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG, "false");
        // Baumarkt is on the device already, from an earlier issue
        assertTrue(new File(new EpaperDirFactory().findEreaderBasePath(main), "31").mkdirs());
        // The directory made above has no stored path, so stored(31) starts out false before the
        // dialog opens.
        BrouchureDialogActivity dialog = openBrochureDialog();
        brochureSwitch(dialog, "Baumarkt").setChecked(true);
        brochureSwitch(dialog, "Frischemarkt").setChecked(true);
        dialog.findViewById(R.id.brochure_info_dialog_download_button).performClick();
        assertTrue(host.settle(1500) instanceof EreaderActivity);

        assertTrue(until(() -> stored(32), 40000));
        // Checking both brochures still leaves 31 without a stored path, and the toast is expected
        // anyway once 32 is done.
        assertFalse(stored(31));
        String told = main.getString(R.string.brochure_notify_toast).replace("bibliothek_reg", main.getString(R.string.final_name_bibliothek));
        assertTrue(until(() -> ShadowToast.showedToast(told), 20000));
    }

    @Test
    public void brochureSettingsStoreOneSwitchPerEditionAndDecideTheDialog() {
        // settings opens the main settings and taps the brochure entry, failing unless
        // BrochureSettingsActivity comes up.
        PreferenceActivity settings = settings(R.string.settings_brochure_title, BrochureSettingsActivity.class);
        PreferenceCategory editions = (PreferenceCategory) settings.findPreference("settings_brochure_version_wrapper");
        // The editions arrive from the server after the screen opens, so the category is polled
        // for up to 5 s until it holds four preferences.
        assertTrue(until(() -> editions.getPreferenceCount() == 4, 5000));
        // The fourth entry, Sonntag plus, is listed but disabled, so it cannot be switched.
        assertFalse(editions.getPreference(3).isEnabled());
        assertEquals("Sonntag plus", editions.getPreference(3).getTitle().toString());
        click(settings, editions.getPreference(1));
        click(settings, editions.getPreference(2));
        // Each switched edition is stored as "true" under brochure_ plus its edition id, here 101
        // and 102.
        assertEquals("true", SharedPrefsController.getInstance().readValue("brochure_101"));
        assertEquals("true", SharedPrefsController.getInstance().readValue("brochure_102"));

        // a subscribed edition needs no brochure dialog
        settings.finish();
        host.settle(1000);
        // Issue 12 belongs to a switched edition, so its bridge call skips the brochure dialog and
        // goes straight to the auto-download dialog.
        bridge().openEpaper("12");
        assertEquals(AutoDownloadDialogActivity.class.getName(), AppHost.nextStarted(3000).getComponent().getClassName());
        // an issue of a subscribed edition without brochures opens too
        SharedPrefsController.getInstance().writeValue(GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG, "false");
        bridge().openEpaper("13");
        assertTrue(host.settle(1500) instanceof EreaderActivity);
    }

    @Test
    public void autoDownloadSettingsSubscribeTheCheckedEditionsForThePushToken() throws Exception {
        // Same route as the brochure settings but to the auto-download screen, whose editions sit
        // in their own category.
        PreferenceActivity settings = settings(R.string.settings_kiosk_ePaper_aut_down_title, AutoDownSettingsActivity.class);
        PreferenceCategory editions = (PreferenceCategory) settings.findPreference("settings_auto_download_version_wrapper");
        assertTrue(until(() -> editions.getPreferenceCount() == 4, 5000));
        assertEquals("Stadtausgabe", editions.getPreference(1).getTitle().toString());
        assertFalse(((android.preference.CheckBoxPreference) editions.getPreference(1)).isChecked());
        assertFalse(editions.getPreference(3).isEnabled());

        click(settings, editions.getPreference(1));
        // The subscription reaches the server asynchronously, so abos is polled for up to 3 s
        // until an entry carrying id 101 appears.
        assertTrue(until(() -> abos().contains("\"id\":101"), 3000));

        // opened again, the subscribed edition is checked; unchecking unsubscribes
        settings.finish();
        host.settle(500);
        PreferenceActivity again = settings(R.string.settings_kiosk_ePaper_aut_down_title, AutoDownSettingsActivity.class);
        PreferenceCategory listed = (PreferenceCategory) again.findPreference("settings_auto_download_version_wrapper");
        assertTrue(until(() -> listed.getPreferenceCount() == 4, 5000));
        // The reopened screen shows the edition checked, matching the subscription made before.
        assertTrue(((android.preference.CheckBoxPreference) listed.getPreference(1)).isChecked());
        click(again, listed.getPreference(1));
        assertTrue(until(() -> !abos().contains("\"id\":101"), 3000));

        click(again, again.findPreference("settings_auto_download_only_wlan"));
        assertEquals("false", SharedPrefsController.getInstance().readValue(GlobalePrefs.SETTINGS_AUTO_DOWNLAD_WLAN));
    }

    @Test
    public void autoDownloadDialogSubscribesTheEditionAndLeadsToTheReader() throws Exception {
        // The auto-download dialog pref is unset here, so issue 13 opens the auto-download dialog.
        bridge().openEpaper("13");
        AutoDownloadDialogActivity dialog = (AutoDownloadDialogActivity) host.settle(1500);
        // The dialog fills in the edition name after it opens, so the text is polled for up to 5
        // s.
        assertTrue(until(() -> texts(dialog).contains("Kreisausgabe"), 5000));
        assertTrue(texts(dialog).contains("14.05.2024 | 0.0 MB"));

        CompoundButton download = dialog.findViewById(R.id.auto_download_info_dialog_switch_downloader);
        // Flipping the download switch subscribes edition 102 on the server for the push token,
        // and flipping it back removes that subscription again.
        download.setChecked(true);
        assertTrue(until(() -> abos().contains("\"id\":102"), 3000));
        download.setChecked(false);
        assertTrue(until(() -> !abos().contains("\"id\":102"), 3000));

        ((CompoundButton) dialog.findViewById(R.id.auto_download_info_dialog_switch_wlan)).setChecked(false);
        assertEquals("false", SharedPrefsController.getInstance().readValue(GlobalePrefs.SETTINGS_AUTO_DOWNLAD_WLAN));
        // Clicking the show-settings checkbox turns the dialog off for later issues by writing
        // "false" to SETTINGS_AUTO_DOWNLAD_SHOWDIALOG.
        dialog.findViewById(R.id.auto_download_info_dialog_checkbox_showSettings).performClick();
        assertEquals("false", SharedPrefsController.getInstance().readValue(GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG));

        dialog.findViewById(R.id.auto_download_info_dialog_download_button).performClick();
        assertTrue(host.settle(1500) instanceof EreaderActivity);
    }

    @Test
    public void subscriptionOfAnEditionIsFoundByTheEditionsIdOnly() {
        // the server's searchAndFetch answer: the first subscription, of edition 102, merely has the number 101 as its own id
        Map<String, Object> abos = new Json().decode("{\"status\":1,\"data\":[{\"data\":{\"id\":101,\"conditions\":{\"id\":102}}},"
                + "{\"data\":{\"id\":9001,\"conditions\":{\"id\":101}}}]}");
        // getAboId matches on conditions.id: for 101 the first entry (conditions 102) is skipped
        // and the second (conditions 101) matches, so its own id 9001 comes back, not 101. The
        // service gets null as only this lookup is called.
        assertEquals(Integer.valueOf(9001), new AutoDownloadWebService(null).getAboId(abos, 101));
    }

    /**
     * Waits up to 5 s for two rows in the brochure wrapper, one per brochure of issue 12, since
     * the rows appear after the dialog opens.
     */
    private BrouchureDialogActivity openBrochureDialog() {
        bridge().openEpaper("12");
        BrouchureDialogActivity dialog = (BrouchureDialogActivity) host.settle(1500);
        ViewGroup rows = dialog.findViewById(R.id.brochure_content_wrapper);
        assertTrue(until(() -> rows.getChildCount() == 2, 5000));
        return dialog;
    }

    /**
     * Finds a brochure's row by its name text and returns that row's toggle; an unknown name fails
     * the test with that name as message.
     */
    private static CompoundButton brochureSwitch(Activity dialog, String edition) {
        ViewGroup rows = dialog.findViewById(R.id.brochure_content_wrapper);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (edition.equals(((TextView) row.findViewById(R.id.brochure_element_infos_name)).getText().toString())) {
                return row.findViewById(R.id.brochure_element_infos_toogle);
            }
        }
        throw new AssertionError(edition);
    }

    /** Opens the main settings and taps the entry that leads to the settings screen. */
    private PreferenceActivity settings(int title, Class<? extends Activity> screen) {
        PreferenceActivity settings = (PreferenceActivity) host.open(new Intent(RuntimeEnvironment.getApplication(), MainSettingsActivity.class));
        ListAdapter items = settings.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The entry is matched by its shown title against the string resource; another screen
            // coming up fails with the top activity's text, and no match fails with the title.
            if (items.getItem(i) instanceof Preference && main.getString(title).equals(((Preference) items.getItem(i)).getTitle())) {
                click(settings, (Preference) items.getItem(i));
                Activity top = host.settle(1500);
                assertTrue(String.valueOf(top), screen.isInstance(top));
                return (PreferenceActivity) top;
            }
        }
        throw new AssertionError(main.getString(title));
    }

    /** Taps the preference's row in the screen's list. */
    private static void click(PreferenceActivity screen, Preference preference) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the preference object and clicked through the list
            // as a tap would be, then 100 ms pass for the click to take effect.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppHost.pass(100);
                return;
            }
        }
        throw new AssertionError(preference.getTitle());
    }

    /** The server's epaper_issue subscriptions of the app's push token. */
    private static String abos() throws Exception {
        // The app's push registration id is the token the server files subscriptions under.
        String token = new AutoDownloadHelper().getRegistrationId(RuntimeEnvironment.getApplication());
        // The fWSin parameter is this JSON object as text: os, token and type epaper_issue.
        JSONObject in = new JSONObject(Map.of("os", "android", "token", token, "type", "epaper_issue"));
        // String.valueOf turns the parsed answer into text that callers search for "\"id\":" plus
        // an edition id.
        return String.valueOf(new HttpRequest().getJson("http://localhost:8080/_fWS/json/apnsphp_subscription/0/searchAndFetch",
                Map.of("fWSin", in.toString())));
    }

    private static boolean stored(int id) {
        // TextUtils.isEmpty is true for null and empty alike, so a missing path and an empty one
        // both mean not stored.
        return !TextUtils.isEmpty(SharedPrefsController.getInstance().readEpaperPath(id));
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Gathers the texts of the window's whole decor view, so dialog content and buttons are
        // searched together.
        AppHost.texts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static boolean until(Callable condition, long millis) {
        // Checks first, then passes 100 ms, so a condition already true returns at once; millis
        // 5000 allows 50 checks before giving up with false.
        for (long waited = 0; waited < millis; waited += 100) {
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (Exception e) {
                // An exception from the condition, such as a failed server call in abos, fails the
                // test at once instead of being retried.
                throw new AssertionError(e);
            }
            AppHost.pass(100);
        }
        return false;
    }

    /**
     * Unlike BooleanSupplier, holds may throw checked exceptions, which abos needs.
     */
    private interface Callable {
        boolean holds() throws Exception;
    }

    private MainBrowserJavaScriptInterface bridge() {
        // The page's JavaScript bridge is the object the main web view registered under "Android",
        // taken from its shadow so tests call openEpaper as the page would.
        WebView web = main.findViewById(R.id.mainWebView);
        return (MainBrowserJavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
    }
}
