/*
 * Exercises bookmarks on a running app and checks three places: the list's adapter, the
 * bookmark_entries table read directly by rows(), and the server's request log counted by count().
 * Each test starts the local server, launches the start-up screen and waits for the main browser.
 * The bookmark screen is opened the way the reader opens it, through BaseActivity.startActivity
 * with codes 2003 and 2004. Bookmarks are added and deleted through the screen's own dialogs. Sync
 * tests first log in through SessionWebService so that bookmark requests go to the server.
 * Tear-down empties the table because its helper survives into the next test.
 */
package de.pelsavia.framework.module.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.core.BaseActivity;
import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.brochure.presenter.InitValues;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.session.ISessionCallback;
import de.pelsavia.framework.module.session.SessionWebService;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * Bookmarks: in the reader, synced with the server, in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    private final AppHost host = new AppHost();
    private PublisherServer server;
    private Activity main;

    @Before
    public void startApp() throws Exception {
        server = PublisherServer.start(8080);
        host.launch(StartUpActivity.class);
        main = host.settle(1500);
        assertTrue(String.valueOf(main), main instanceof MainBrowserActivity);
    }

    @After
    public void stopServer() {
        server.stop();
        // the database helper outlives the test's application
        BookmarkDbContract.delete(RuntimeEnvironment.getApplication(), null, null, null);
    }

    @Test
    public void readerListsAddsDeletesAndOpensBookmarksAtTheirPage() throws Exception {
        // Two bookmarks in different issues, each added from a new BookmarkActivity.
        add(openFromReader(main, "13", "2"), "Wetter");
        add(openFromReader(main, "12", "3"), "Sport");
        // Created timestamps have one-second resolution, so without this pause Lokales and Sport
        // could tie; the list puts Lokales, made after the pause, ahead of Sport.
        Thread.sleep(1100); // created is kept to the second
        // This list at page 5 of issue 12 shows only issue 12's bookmarks, so Wetter, from issue
        // 13, is absent.
        BookmarkActivity list = openFromReader(main, "12", "5");
        add(list, "Lokales");
        add(list, "Falsch");
        delete(list, "Falsch");
        assertEquals(Arrays.asList("Lokales", "Sport"), descriptions(list));

        // Reopening at page 1 gives the same list, so the list is filtered by issue, not by page.
        list = openFromReader(main, "12", "1");
        assertEquals(Arrays.asList("Lokales", "Sport"), descriptions(list));
        // Tapping Sport starts the reader with start code 2004 and ePaperData pointing at issue
        // 12, page 3, and the list finishes.
        row(list, "Sport").findViewById(R.id.boobkmark_element_description_wrapper).performClick();
        Intent reader = AppHost.nextStarted(1000);
        assertEquals(EreaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2004, reader.getIntExtra("startCode", 0));
        JSONObject data = new JSONObject(reader.getStringExtra("ePaperData")).getJSONObject("data");
        assertEquals("12", data.getString("ePaperId"));
        assertEquals(3, data.getInt("initPage"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void syncCreatesThenDeletesThenTakesTheServersList() throws Exception {
        logIn();
        BookmarkSyncer syncer = new BookmarkSyncer();
        syncer.setUserAllowance(true);
        BookmarkActivity list = openFromReader(main, "12", "3");
        add(list, "Sport");
        // Rows read as description|synced|deleted; Sport gets the value 1 from the sync and is not
        // deleted.
        assertTrue(AppHost.waitFor(() -> rows().equals(Collections.singletonList("Sport|1|0")), 3000));

        // sync off: these changes wait for the next sync
        syncer.setUserAllowance(false);
        add(list, "Lokales");
        add(list, "Wetter");
        delete(list, "Wetter");
        delete(list, "Sport");
        // With sync off, all three rows stay in the table, including the deleted Sport and Wetter,
        // until the next sync runs.
        assertTrue(AppHost.waitFor(() -> rows().size() == 3, 3000));

        syncer.setUserAllowance(true);
        host.backgroundAndReturn();
        // After the sync only Lokales remains, with value 2. There were two creates in total
        // (Sport earlier, Lokales now), so Wetter never reached the server.
        assertTrue(AppHost.waitFor(() -> rows().equals(Collections.singletonList("Lokales|2|0")), 5000));
        assertEquals(2, count("/_fWS/json/epaper_bookmark/0/create"));
        // a sync that overlaps this one may send the same delete again
        assertTrue(count("/_fWS/json/epaper_bookmark/1/delete") >= 1);

        // the app starts again: its periodic sync runs at once
        int fetched = count("/_fWS/json/epaper_bookmark/0/fetchAll");
        // Compared with the fetchAll count taken before this line, launching again must add at
        // least one fetchAll within 3 s; the properties are cleared first.
        FcmsProperties.getInstance().clear();
        host.launch(StartUpActivity.class);
        host.settle(1500);
        assertTrue(AppHost.waitFor(() -> count("/_fWS/json/epaper_bookmark/0/fetchAll") > fetched, 3000));
    }

    @Test
    public void settingsSwitchTheSyncAndOpenTheOverviewsIssueAtItsPage() {
        // Opens the settings from the side menu by its visible label.
        assertTrue(AppHost.clickItem(main.findViewById(R.id.list_sideways), "Einstellungen"));
        PreferenceActivity mainSettings = (PreferenceActivity) host.settle(300);
        PreferenceActivity settings = openBookmarkSettings(mainSettings);
        // While logged out, the sync switch is disabled and the status shows the off text.
        assertFalse(settings.findPreference("settings_bookmark_sync_switch").isEnabled());
        assertEquals(settings.getString(R.string.bookmark_settings_status_off), settings.findPreference("settings_bookmark_sync_status").getSummary().toString());
        settings.onBackPressed();
        host.settle(300);

        logIn();
        // bookmarks made on another device of the same reader
        new BookmarkWebService(null).createBookmark("12", "3", "Sport");
        new BookmarkWebService(null).createBookmark("13", "5", "Wetter");
        assertTrue(AppHost.waitFor(() -> count("/_fWS/json/epaper_bookmark/0/create") == 2, 3000));
        settings = openBookmarkSettings(mainSettings);
        CheckBoxPreference sync = (CheckBoxPreference) settings.findPreference("settings_bookmark_sync_switch");
        // After login the switch becomes enabled but stays unchecked until the user taps it.
        assertTrue(sync.isEnabled() && !sync.isChecked());
        // Tapping the switch row turns sync on, changes the status, fills the last-sync time with
        // a dd.mm.yyyy date, and pulls both server bookmarks into the table.
        assertTrue(AppHost.clickItem(settings.getListView(), "Lesezeichen synchronisieren"));
        assertTrue(new BookmarkSyncer().isAllowedByUser());
        assertEquals(settings.getString(R.string.bookmark_settings_status_on), settings.findPreference("settings_bookmark_sync_status").getSummary().toString());
        assertTrue(settings.findPreference("settings_bookmark_sync_last_time").getSummary().toString().matches(".* \\d\\d\\.\\d\\d\\.\\d{4} .*"));
        assertTrue(AppHost.waitFor(() -> rows().size() == 2, 3000));

        assertTrue(AppHost.clickItem(settings.getListView(), "Alle Lesezeichen anzeigen"));
        // Opened from the settings, the list shows every issue's bookmarks and hides the add
        // button.
        BookmarkActivity overview = (BookmarkActivity) host.settle(500);
        assertTrue(AppHost.waitFor(() -> overview.adapter != null && overview.adapter.getCount() == 2, 2000));
        assertFalse(overview.findViewById(R.id.bookmark_edit).isShown());
        // From this list, a tap opens the main browser with issue and page as string extras (13,
        // 5), not the reader.
        row(overview, "Wetter").findViewById(R.id.boobkmark_element_description_wrapper).performClick();
        Intent open = AppHost.nextStarted(1000);
        assertEquals(MainBrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("13", open.getStringExtra("ePaperId"));
        assertEquals("5", open.getStringExtra("ePaperPage"));
    }

    @Test
    public void addingIsRefusedAtTheMaximumCount() {
        // With a maximum of one, the second add is refused.
        FcmsProperties.getInstance().setProperty("bookmark.maxCount", "1");
        BookmarkActivity list = openFromReader(main, "12", "3");
        add(list, "Sport");
        // The result is not asserted; this only gives the first bookmark time to reach the table.
        AppHost.waitFor(() -> rows().size() == 1, 2000);

        list.findViewById(R.id.bookmark_edit).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.dialog(list) != null, 2000));
        // The refusal dialog has no userInput field, which tells it apart from the description
        // dialog.
        assertNull(AppHost.dialog(list).findViewById(R.id.userInput)); // the error, not the description
        assertEquals(1, list.adapter.getCount());
    }

    @Test
    public void periodicSyncWithoutIntervalEndsWithoutError() {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler collects exceptions from any thread, including background sync
        // threads; the finally block restores the previous one so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        try {
            FcmsProperties.getInstance().remove("bookmark.refreshInterval");
            // refreshInterval was removed just before; the second of waiting lets a failure in the
            // periodic sync surface.
            new BookmarkSyncer().startContinuallySync(RuntimeEnvironment.getApplication());
            AppHost.waitFor(() -> false, 1000);
            assertEquals(Collections.emptyList(), errors);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** Through the app's own login code, with the server's user data. */
    private static void logIn() {
        // A one-element array, so the anonymous callback can set a flag that the wait below reads.
        boolean[] in = {false};
        new SessionWebService(new ISessionCallback() {
            public void fetched(Map result) {
            }

            public void loggedIn() {
                in[0] = true;
            }

            public void loggedOut() {
            }

            public void loginError(String errorMessage) {
            }
        }).login("max", "geheim");
        assertTrue(AppHost.waitFor(() -> in[0], 3000));
        assertTrue(GlobalState.getInstance().isLogged());
    }

    /** As the reader's menu does it (BookmarkActivityStarter). */
    private BookmarkActivity openFromReader(Activity reader, String ePaperId, String page) {
        // The same keys the reader passes; initValues carries issue and page as JSON, and code
        // 2004 comes back as startCode when a bookmark reopens the reader.
        Map<String, String> data = new HashMap<>();
        data.put("ePaperId", ePaperId);
        data.put("page", page);
        data.put("description", "Stadtausgabe, 02.03.2024, Seite " + page);
        data.put("initValues", new InitValues().setePaperId(ePaperId).setInitPage(page).toJsonString());
        BaseActivity.startActivity(reader, 2003, 2004, data);
        BookmarkActivity list = (BookmarkActivity) host.settle(300);
        // The add button being shown means the screen is ready for add and delete.
        assertTrue(AppHost.waitFor(() -> list.findViewById(R.id.bookmark_edit).isShown(), 2000));
        return list;
    }

    /** The bookmarks row of the main settings. */
    private PreferenceActivity openBookmarkSettings(PreferenceActivity settings) {
        // Finds the bookmarks row by its string resource text.
        assertTrue(AppHost.clickItem(settings.getListView(), settings.getString(R.string.bookmark_settings_entry)));
        return (PreferenceActivity) host.settle(300);
    }

    private static void add(BookmarkActivity list, String description) {
        // The adapter must grow by exactly one within a second. The unasserted wait afterwards
        // gives the row time to reach the table, since the adapter can update before the table
        // does.
        int before = list.adapter.getCount();
        list.findViewById(R.id.bookmark_edit).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.dialog(list) != null, 2000));
        Dialog dialog = AppHost.dialog(list);
        ((EditText) dialog.findViewById(R.id.userInput)).setText(description);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> list.adapter.getCount() == before + 1, 1000));
        AppHost.waitFor(() -> rows().stream().anyMatch(r -> r.startsWith(description + "|")), 2000);
    }

    /** Select the row, tap delete and confirm. */
    private static void delete(BookmarkActivity list, String description) {
        // Tapping the row content selects it, so that the delete button acts on this bookmark.
        row(list, description).findViewById(R.id.bookmark_element_content).performClick();
        list.findViewById(R.id.bookmark_delete).performClick();
        AppHost.waitFor(() -> AppHost.dialog(list) != null, 1000);
        ((AlertDialog) AppHost.dialog(list)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> !descriptions(list).contains(description), 1000));
    }

    private static android.view.View row(BookmarkActivity list, String description) {
        // The description must be in the list; the row view is built fresh from the adapter at its
        // index.
        int i = descriptions(list).indexOf(description);
        return list.adapter.getView(i, null, (ListView) list.findViewById(R.id.bookmark_list));
    }

    private static List<String> descriptions(BookmarkActivity list) {
        // Descriptions in the adapter's order, which the tests compare against expected lists.
        return list.adapter.getBookmarks().stream().map(Bookmark::getDescription).collect(Collectors.toList());
    }

    /** All rows of the table as description|syncedId|deleted. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Reads the table directly through the app's database helper, ordered by ep_bo_id;
        // try-with-resources closes the cursor.
        try (Cursor c = BookmarkDbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT * FROM bookmark_entries ORDER BY ep_bo_id", null)) {
            while (c.moveToNext()) {
                // In the expected rows ep_bo_synced holds the value the sync returns (1, 2), and
                // ep_bo_deleted is 0 for a live row.
                rows.add(c.getString(c.getColumnIndexOrThrow("ep_bo_description")) + "|" + c.getInt(c.getColumnIndexOrThrow("ep_bo_synced"))
                        + "|" + c.getInt(c.getColumnIndexOrThrow("ep_bo_deleted")));
            }
        }
        return rows;
    }

    private int count(String request) {
        // Counts only exact matches in the request log, so a path with any extra query text is not
        // counted.
        return Collections.frequency(server.requests(), request);
    }
}
