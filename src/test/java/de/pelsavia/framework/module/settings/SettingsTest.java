/*
 * Robolectric tests of the main settings screen and nearby features run against a local
 * PublisherServer on port 8080. Before each test the app starts through StartUpActivity to
 * MainBrowserActivity, the first-start push dialog is dismissed, and settings are opened from the
 * side list entry Einstellungen. The tests check the rows shown, the activity each row starts, the
 * help web view, the feedback mail intent, the rating reminder counted over returns to the app,
 * and the end of tracking calls after the privacy checkbox is cleared. Checks go through rendered
 * rows, started intents and values in SharedPrefsController.
 */
package de.pelsavia.framework.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SharedPrefsController.GlobalePrefs;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * Main settings, help, feedback, the rating reminder on returns to the app, and the data privacy
 * choice of the tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final AppHost host = new AppHost();
    private PublisherServer server;
    /**
     * The main browser reached in startApp; the reminder dialogs, the side list and the toolbar
     * are looked up on it.
     */
    private Activity main;

    @Before
    public void startApp() throws Exception {
        server = PublisherServer.start(8080);
        host.launch(StartUpActivity.class);
        main = host.settle(1500);
        assertTrue(String.valueOf(main), main instanceof MainBrowserActivity);
        // Dismissed so that this dialog is not taken for the reminder dialogs the later checks
        // look for.
        AppHost.dialog(main).dismiss(); // the push question of the first start
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void mainSettingsRowsOpenTheirScreensOrTogglePrefs() {
        PreferenceActivity settings = openSettings();
        // Row titles in list order, category titles included, since rows reads every adapter item.
        assertEquals(Arrays.asList("Allgemein", "Push-Mitteilungen", "Feedback senden", "Datenschutz", "Kiosk und E-Paper",
                "Automatischer Download", "Lesehilfe anzeigen", "Lesezeichen", "Prospektbeilagen", "Hilfe zum E-Paper"), rows(settings));
        String[][] screens = {{"Push-Mitteilungen", "PushServiceActivity"}, {"Automatischer Download", "AutoDownSettingsActivity"},
                {"Lesezeichen", "BookmarkSettingsActivity"}, {"Prospektbeilagen", "BrochureSettingsActivity"}, {"Hilfe zum E-Paper", "HelpSettingsActivity"}};
        // Each click must start the named activity within 500 ms; the class name is matched by its
        // suffix after a dot.
        for (String[] screen : screens) {
            assertTrue(AppHost.clickItem(settings.getListView(), screen[0]));
            assertTrue(AppHost.nextStarted(500).getComponent().getClassName().endsWith("." + screen[1]));
        }
        // One click on this row toggles the stored preference, read back as the string false.
        assertTrue(AppHost.clickItem(settings.getListView(), "Lesehilfe anzeigen"));
        assertEquals("false", SharedPrefsController.getInstance().readValue(GlobalePrefs.EPAPER_INTERACTIVE_LAYER));
    }

    @Test
    public void categoriesFollowTheFeatures() {
        // Turning off autodownload, ereader.layers and feedback removes Automatischer Download,
        // Lesehilfe anzeigen and Feedback senden, and the remaining rows keep their order.
        for (String feature : new String[]{"autodownload", "ereader.layers", "feedback"}) {
            FcmsProperties.getInstance().setProperty(feature, "false");
        }
        assertEquals(Arrays.asList("Allgemein", "Push-Mitteilungen", "Datenschutz", "Kiosk und E-Paper",
                "Lesezeichen", "Prospektbeilagen", "Hilfe zum E-Paper"), rows(openSettings()));
        // The screen is closed so that the next openSettings builds its rows again with the second
        // set of features off.
        host.top().get().finish();
        host.settle(300);
        for (String feature : new String[]{"pushServices", "bookmark", "epaperAdvertisement", "help"}) {
            FcmsProperties.getInstance().setProperty(feature, "false");
        }
        // With all seven features off, not even the category titles remain.
        assertEquals(new ArrayList<String>(), rows(openSettings()));
    }

    @Test
    public void helpPageLoadsAndItsLinksGoThroughTheUrlLoader() {
        assertTrue(AppHost.clickItem(openSettings().getListView(), "Hilfe zum E-Paper"));
        Activity help = host.settle(300);
        WebView web = help.findViewById(R.id.helpWebView);
        assertEquals("http://localhost:8080/hilfe/epaper.html", shadowOf(web).getLastLoadedUrl());

        // Returning true means the client handles the URL itself, here by loading it into the same
        // web view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8080/epaper/"));
        assertEquals("http://localhost:8080/epaper/", shadowOf(web).getLastLoadedUrl());
        // A mailto link leaves the web view and starts an ACTION_SENDTO intent instead.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:feedback@localhost");
        assertEquals(Intent.ACTION_SENDTO, AppHost.nextStarted(500).getAction());
    }

    @Test
    public void feedbackWritesTheDetailsToTheAddressOrTellsThatNoMailAppIsThere() {
        PreferenceActivity settings = openSettings();
        assertTrue(AppHost.clickItem(settings.getListView(), "Feedback senden"));
        Intent mail = AppHost.nextStarted(500);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body must carry app version, device and Android version lines, here version
        // 2.2.0 and Android 15.
        assertTrue(text, text.contains("App-Version: 2.2.0") && text.contains("Gerät: ") && text.contains("Android-Version: 15"));

        // With activity checking on, Robolectric fails startActivity when no activity resolves the
        // intent, so the second click takes the path that shows the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(AppHost.clickItem(settings.getListView(), "Feedback senden"));
        // A 100 ms pause for the toast; the condition is never true, so the wait's result is
        // ignored.
        AppHost.waitFor(() -> false, 100);
        assertEquals(settings.getString(R.string.settings_common_things_feedback_email_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderOnReturnsOffersRateAndLaterAndAnUpdateStartsItAgain() {
        // Returns one to four bring no dialog; the fifth return shows the reminder.
        for (int i = 1; i < 5; i++) {
            host.backgroundAndReturn();
            assertNull(AppHost.dialog(main));
        }
        host.backgroundAndReturn();
        button(DialogInterface.BUTTON_NEUTRAL, "Später erinnern").performClick();
        // Choosing later resets the openings counter to "0".
        assertTrue(AppHost.waitFor(() -> "0".equals(pref(GlobalePrefs.REMINDER_OPENINGS)), 500));

        // eight days later: the seven days until the next reminder have passed
        SharedPrefsController.getInstance().writeValue(GlobalePrefs.REMINDER_TIME, String.valueOf(System.currentTimeMillis() - 8 * 86400000L));
        // 8 * 86400000 ms is 691200000 ms, eight days back and past the seven-day gap, so this
        // single return shows the reminder again.
        host.backgroundAndReturn();
        button(DialogInterface.BUTTON_NEGATIVE, "Jetzt bewerten").performClick();
        // Rating opens the store page for the app's package; the return after it shows no dialog.
        assertEquals("market://details?id=de.pelsavia.webapp.fnp", AppHost.nextStarted(500).getDataString());
        host.backgroundAndReturn();
        assertNull(AppHost.dialog(main));

        // With the version code set to "1", the next return shows no dialog, the reminder stays
        // disabled and the openings counter reads "1".
        SharedPrefsController.getInstance().writeValue(GlobalePrefs.REMINDER_VERSIONCODE, "1");
        host.backgroundAndReturn();
        assertNull(AppHost.dialog(main));
        assertEquals("true", pref(GlobalePrefs.REMINDER_DISABLED));
        assertEquals("1", pref(GlobalePrefs.REMINDER_OPENINGS));
    }

    @Test
    public void trackingRunsUntilThePrivacyChoiceStopsIt() {
        WebView web = main.findViewById(R.id.mainWebView);
        // A finished page load leads to an injected iom.setMultiIdentifier JavaScript call while
        // tracking is allowed.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:8080/");
        AppHost.waitFor(() -> false, 100);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:iom.setMultiIdentifier("));

        assertTrue(AppHost.clickItem(openSettings().getListView(), "Datenschutz"));
        // The privacy dialog is taken from AppHost.dialog() without an activity, and its checkbox
        // is searched in the window's view tree.
        AppCompatCheckBox allowed = checkBox(AppHost.dialog().getWindow().getDecorView());
        assertTrue(allowed.isChecked());
        allowed.performClick();
        assertEquals("false", SharedPrefsController.getInstance().readValue(GlobalePrefs.DATA_TRACKING));
        host.top().get().finish();
        host.settle(300);

        // Tapping the logo loads the home page; after that page finishes, the last loaded URL
        // stays the same, so no tracking script was injected.
        main.findViewById(R.id.toolbar_logo).performClick();
        String home = shadowOf(web).getLastLoadedUrl();
        assertTrue(home, home.startsWith("http://localhost:8080/"));
        shadowOf(web).getWebViewClient().onPageFinished(web, home);
        AppHost.waitFor(() -> false, 100);
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
    }

    private android.widget.Button button(int which, String text) {
        // Checks the button text before handing the button back, so a click never hits the wrong
        // button.
        AlertDialog dialog = (AlertDialog) AppHost.dialog(main);
        assertEquals(text, dialog.getButton(which).getText().toString());
        return dialog.getButton(which);
    }

    private static String pref(GlobalePrefs key) {
        return SharedPrefsController.getInstance().readValue(key);
    }

    private PreferenceActivity openSettings() {
        // The new top activity is cast to PreferenceActivity without a type check.
        assertTrue(AppHost.clickItem(main.findViewById(R.id.list_sideways), "Einstellungen"));
        return (PreferenceActivity) host.settle(300);
    }

    private static AppCompatCheckBox checkBox(View view) {
        // Depth-first search that returns the first checkbox in child order, or null when there is
        // none; for a view that is no group the loop ends at once.
        if (view instanceof AppCompatCheckBox) {
            return (AppCompatCheckBox) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AppCompatCheckBox found = checkBox(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> rows(PreferenceActivity settings) {
        List<String> rows = new ArrayList<>();
        // String.valueOf turns a null title into "null" instead of throwing.
        for (int i = 0; i < settings.getListView().getAdapter().getCount(); i++) {
            rows.add(String.valueOf(((android.preference.Preference) settings.getListView().getAdapter().getItem(i)).getTitle()));
        }
        return rows;
    }
}
