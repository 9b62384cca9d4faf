/*
 * Robolectric tests drive the push features end to end against a local PublisherServer on port
 * 8080. Each test starts the app through StartUpActivity, then acts on dialogs, preference screens
 * or delivered push intents. It checks the outcome through the server's recorded request paths,
 * counted by prefix, and through the shared preferences. serverWith copies the stub data, rewrites
 * config.json and sets the standin.data property before the server starts, so the @After step
 * clears that property again. push and latestNotification are package-visible helpers that
 * EpaperPushTest imports too.
 */
package de.pelsavia.framework.module.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.module.externalbrowser.ExternalBrowserActivity;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.push.view.PushServiceActivity;
import de.pelsavia.framework.module.push.view.PushServiceSubActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * Push: the opt-in at the first start, the push settings with the customer topic, breaking news.
 * The tests play GCM's part only: they hand the app's receiver the intent GCM would deliver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Prefix of the subscription activation calls; count() matches with startsWith, so a call with
     * a query or a longer path still counts.
     */
    private static final String ACTIVATE = "/_fWS/json/apnsphp_subscription/0/activate";
    /**
     * Prefix of the call that marks a push message as opened; the breaking-news tests expect none
     * before the tap and exactly one after it.
     */
    private static final String SET_OPENED = "/_fWS/json/pushnotification_message/0/setOpened";

    /**
     * One host per test instance; the opt-in test builds further AppHost instances for the later
     * starts it checks.
     */
    private final AppHost host = new AppHost();
    private PublisherServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // Undoes the property that serverWith sets, so it does not carry over to the next test in
        // the same JVM.
        System.clearProperty("standin.data");
    }

    @Test
    public void optInAsksOnceActivatesTheStartServicesAndAsksAgainAfterAnUpdate() throws Exception {
        server = PublisherServer.start(8080);
        Activity main = startApp(host);
        android.app.Dialog dialog = AppHost.dialog(main);
        assertEquals("Möchten Sie über wichtige Nachrichten per Push-Mitteilung informiert werden?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.findViewById(android.R.id.button2).performClick(); // "Ja, gerne"
        // Accepting leads to two activation calls; the wait polls up to 3000 ms for exactly two,
        // then a registration id must be stored.
        assertTrue(AppHost.waitFor(() -> count(ACTIVATE) == 2, 3000));
        assertFalse(SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_REGID).isEmpty());

        // next start: asked already
        assertNull(AppHost.dialog(startApp(new AppHost())));
        // the stored version is an older one: the app was updated
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.PUSH_NOTIFICATION_VERSION, "10009");
        // With the stored version overwritten, the next start shows the opt-in dialog again, while
        // the start just before, with the untouched value, showed none.
        assertNotNull(AppHost.dialog(startApp(new AppHost())));
    }

    @Test
    public void pushSettingsShowSubscriptionsSwitchServicesOpenTreesAndNeedLoginForCustomerTopic() throws Exception {
        server = PublisherServer.start(8080);
        // Same opt-in as the first test; its two activation calls are the baseline for the counts
        // that follow.
        AppHost.dialog(startApp(host)).findViewById(android.R.id.button2).performClick();
        assertTrue(AppHost.waitFor(() -> count(ACTIVATE) == 2, 3000));

        PreferenceActivity settings = openSettings();
        List<Preference> prefs = prefs(settings);
        // The last four titled entries in screen order; prefs flattens nested categories, so these
        // can come from different groups.
        assertEquals("Eilmeldungen, Lokales, Sport, Städte und Kreise", titles(prefs.subList(prefs.size() - 4, prefs.size())));
        assertTrue(checkBox(settings, "Eilmeldungen").isChecked());
        assertTrue(checkBox(settings, "Lokales").isChecked());
        assertFalse(checkBox(settings, "Sport").isChecked());
        // Disabled until the login further down; the test later waits on topic::isEnabled to know
        // that the login went through.
        CheckBoxPreference topic = (CheckBoxPreference) settings.findPreference("pushservices_setting_switch_customertopics");
        assertFalse(topic.isEnabled());

        AppHost.clickRow(settings, "Sport");
        AppHost.clickRow(settings, "Eilmeldungen");
        // Clicking the unchecked Sport adds a third activation, and clicking the checked
        // Eilmeldungen sends one deactivate call.
        assertTrue(AppHost.waitFor(() -> count(ACTIVATE) == 3 && count("/_fWS/json/apnsphp_subscription/1/deactivate/") == 1, 3000));

        AppHost.clickRow(settings, "Städte und Kreise");
        Activity tree = host.settle(500);
        assertTrue(tree instanceof PushServiceSubActivity);
        assertEquals("Städte und Kreise", tree.getTitle().toString());
        // The subtree fills after the activity opens, so the size is polled before the two titles
        // are read.
        assertTrue(AppHost.waitFor(() -> prefs((PreferenceActivity) tree).size() == 2, 3000));
        assertEquals("Frankfurt, Offenbach", titles(prefs((PreferenceActivity) tree)));
        tree.onBackPressed();
        host.settle(500);

        // the customer topic: log in through the login layer its row opens
        AppHost.clickRow(settings, "Anmeldung");
        // The login layer's views are looked up on the settings activity itself once they are
        // present.
        assertTrue(AppHost.waitFor(() -> settings.findViewById(R.id.login_initscreen_loggedout_log_text) != null, 3000));
        settings.findViewById(R.id.login_initscreen_loggedout_log_text).performClick();
        ((TextView) settings.findViewById(R.id.login_screen_login_username_edit)).setText("max");
        ((TextView) settings.findViewById(R.id.login_screen_login_pass_edit)).setText("geheim");
        settings.findViewById(R.id.login_screen_login_button_ok).performClick();
        // The topic checkbox becoming enabled signals a finished login; clicking it afterwards
        // adds the fourth activation.
        assertTrue(AppHost.waitFor(topic::isEnabled, 3000));
        assertEquals("Sie sind angemeldet.", settings.findPreference("pushservices_setting_logpref_customertopics").getSummary());
        AppHost.clickRow(settings, "Mitteilungen zu meinen Themen erhalten");
        assertTrue(AppHost.waitFor(() -> count(ACTIVATE) == 4, 3000));

        // the server's state, shown again
        settings.onBackPressed();
        host.settle(500);
        // The checks invert the first screen's: Eilmeldungen is now off, while Sport and the
        // customer topic are on.
        PreferenceActivity again = openSettings();
        assertFalse(checkBox(again, "Eilmeldungen").isChecked());
        assertTrue(checkBox(again, "Sport").isChecked());
        assertTrue(((CheckBoxPreference) again.findPreference("pushservices_setting_switch_customertopics")).isChecked());
    }

    @Test
    public void treeOpenedWithTheServerOutOfReachEndsTheWaiting() throws Exception {
        server = PublisherServer.start(8080);
        startApp(host);
        PreferenceActivity settings = openSettings();
        // The server goes away only after the settings screen has loaded, so only the subtree's
        // request finds no server; nulling the field keeps @After from stopping it twice.
        server.stop();
        server = null;

        AppHost.clickRow(settings, "Städte und Kreise");
        Activity tree = host.settle(500);
        assertTrue(tree instanceof PushServiceSubActivity);
        // A ProgressDialog shows while the subtree waits; the 5000 ms wait below gives more time
        // than the 3000 ms waits elsewhere.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // no answer: the waiting dialog goes away all the same
        assertTrue(AppHost.waitFor(() -> AppHost.dialog(tree) == null, 5000));
    }

    @Test
    public void breakingNewsNotificationOpensTheArticleAndCountsItAsOpened() throws Exception {
        server = PublisherServer.start(8080);
        startApp(host);

        // deliverPush's result is asserted true here and false in the last test, where the config
        // turns push and auto download off.
        assertTrue(AppHost.deliverPush(push("type", "breakingNews", "shortUrl", "/lokales/", "notice", "Stau auf der A5", "pushId", "4711")));
        Notification n = latestNotification();
        assertEquals("News-App Eilmeldung", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stau auf der A5", n.extras.getString(Notification.EXTRA_TEXT));
        // Showing the notification alone must not count as opened; only the tap below does.
        assertEquals(0, count(SET_OPENED));

        AppHost.tapLatestNotification();
        Activity top = host.settle(1500);
        assertEquals("http://localhost:8080/lokales/", shadowOf((WebView) top.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        assertTrue(AppHost.waitFor(() -> count(SET_OPENED) == 1, 3000));
    }

    @Test
    public void breakingNewsOpensInTheExternalBrowserWhenConfigured() throws Exception {
        // Swaps the openBreakingNewsIn value from mainview to webview; the tapped notification
        // then lands in ExternalBrowserActivity instead of the main browser.
        server = serverWith("\"openBreakingNewsIn\":\"mainview\"", "\"openBreakingNewsIn\":\"webview\"");
        startApp(host);

        AppHost.deliverPush(push("type", "breakingNews", "shortUrl", "/lokales/", "notice", "Stau auf der A5", "pushId", "4711"));
        AppHost.tapLatestNotification();
        Activity top = host.settle(1500);
        assertTrue(top instanceof ExternalBrowserActivity);
        assertEquals("http://localhost:8080/lokales/", shadowOf((WebView) top.findViewById(R.id.externWebView)).getLastLoadedUrl());
        assertTrue(AppHost.waitFor(() -> count(SET_OPENED) == 1, 3000));
    }

    @Test
    public void withoutPushAndAutoDownloadNeitherDialogNorReceiver() throws Exception {
        // Two pairs: pushServices and autodownload both flip from true to false; with both off no
        // opt-in dialog appears and delivery is refused.
        server = serverWith("\"pushServices\":true", "\"pushServices\":false", "\"autodownload\":true", "\"autodownload\":false");
        assertNull(AppHost.dialog(startApp(host)));

        assertFalse(AppHost.deliverPush(push("type", "breakingNews", "shortUrl", "/lokales/", "notice", "Stau", "pushId", "1")));
        assertTrue(AppHost.notifications().isEmpty());
    }

    private Activity startApp(AppHost appHost) {
        appHost.launch(StartUpActivity.class);
        Activity top = appHost.settle(1500);
        // Waits 1500 ms for the start-up flow; the failure message is the top activity's string,
        // which shows where the flow stopped instead.
        assertTrue(String.valueOf(top), top instanceof MainBrowserActivity);
        return top;
    }

    private PreferenceActivity openSettings() {
        WebView web = host.top().get().findViewById(R.id.mainWebView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fcmsapp://settings");
        PreferenceActivity settings = (PreferenceActivity) host.settle(500);
        assertTrue(settings instanceof PushServiceActivity);
        // The screen fills after it opens, so this waits until the customer-topic switch exists
        // and five titled entries are listed.
        assertTrue(AppHost.waitFor(() -> settings.findPreference("pushservices_setting_switch_customertopics") != null
                && prefs(settings).size() == 5, 3000));
        return settings;
    }

    /** A copy of the server's data with the config changed, and a server on it. */
    static PublisherServer serverWith(String... replacements) throws IOException {
        Path from = Paths.get("stubs/server/data");
        Path to = Files.createTempDirectory("standin");
        // Files.walk yields each directory before its contents, so target directories exist before
        // files are copied into them.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.collect(Collectors.toList())) {
                // relativize and resolve place each source path at the same relative position
                // inside the temporary directory.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        String config = Files.readString(to.resolve("config.json"));
        // Arguments are pairs of old and new text. Each old text must occur, or the assertion
        // fails with it as the message. replace changes every occurrence, and an odd count throws
        // on the missing last value.
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(replacements[i], config.contains(replacements[i]));
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(to.resolve("config.json"), config);
        // Points standin.data at the copy before the server starts; stopServer clears it after the
        // test.
        System.setProperty("standin.data", to.toString());
        return PublisherServer.start(8080);
    }

    static Intent push(String... extras) {
        // The action GCM delivers with; extras come in key and value pairs, e.g. push("type",
        // "breakingNews", "pushId", "4711") puts two extras, and an odd count throws on the
        // missing value.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        return push;
    }

    static Notification latestNotification() {
        // The last entry of AppHost's list counts as the newest; an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        return AppHost.notifications().get(AppHost.notifications().size() - 1);
    }

    private int count(String prefix) {
        // Counts the recorded request paths that begin with prefix, so calls with a query or
        // trailing parts still match.
        return (int) server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    private static CheckBoxPreference checkBox(PreferenceActivity activity, String title) {
        for (Preference p : prefs(activity)) {
            // getTitle returns a CharSequence, so its characters are compared; the first match
            // wins and is cast, which throws ClassCastException if it is not a checkbox.
            if (title.contentEquals(p.getTitle() == null ? "" : p.getTitle())) {
                return (CheckBoxPreference) p;
            }
        }
        // When no entry has that title, the test fails with the title as the message.
        throw new AssertionError(title);
    }

    /** The entries with a title that are no category, in their order. */
    private static List<Preference> prefs(PreferenceActivity activity) {
        List<Preference> all = new ArrayList<>();
        collect(activity.getPreferenceScreen(), all);
        return all;
    }

    private static void collect(PreferenceGroup group, List<Preference> all) {
        // Depth-first: a nested group is replaced by its own entries in its place, so the result
        // keeps screen order; groups are never added and untitled leaves are skipped.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                collect((PreferenceGroup) p, all);
            } else if (p.getTitle() != null) {
                all.add(p);
            }
        }
    }

    private static String titles(List<Preference> prefs) {
        // Joins with a comma and a space, e.g. Frankfurt and Offenbach give "Frankfurt,
        // Offenbach".
        return prefs.stream().map(p -> p.getTitle().toString()).collect(Collectors.joining(", "));
    }
}
