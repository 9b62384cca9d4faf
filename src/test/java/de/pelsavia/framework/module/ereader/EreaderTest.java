/*
 * Opens issues through the main page's JavaScript bridge against a local publisher server and
 * checks the reader. The checks cover routing to dialogs, the files a download leaves on disk,
 * rendering judged by screen pixels, flipping, bookmarks, slider and index, search, interactive
 * layers, zoom, the side menu and back handling. Each test starts the server, gives shadowed
 * storage free space and launches the start-up screen. openReader turns the auto-download dialog
 * off and waits for the issue's stored path, which marks a complete download. Screen checks draw
 * the decor view into a bitmap, and passFor keeps the main looper and drawing going while it
 * polls.
 */
package de.pelsavia.framework.module.ereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.module.bookmark.BookmarkActivity;
import de.pelsavia.framework.module.brochure.view.BrouchureDialogActivity;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.ui.EreaderFlipController;
import de.pelsavia.framework.module.ereader.ui.MainEreaderLayer;
import de.pelsavia.framework.module.mainbrowser.utilities.MainBrowserJavaScriptInterface;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.framework.module.push.autodownload.view.AutoDownloadDialogActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * The e-paper reader from the page's openEpaper: download, rendering, flipping, slider, index,
 * search, interactive layers, the reader menu and leaving.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EreaderTest {

    private final AppHost host = new AppHost();
    private PublisherServer server;
    /**
     * The browser screen start-up leads to; its web view's bridge opens issues, and it is the one
     * activity left after leaving the reader.
     */
    private MainBrowserActivity main;

    @Before
    public void start() throws Exception {
        server = PublisherServer.start(8080);
        // Equal block counts for external and data storage, so StatFs queries see room for
        // downloads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        host.launch(StartUpActivity.class);
        // The cast fails the setup unless start-up ends in the browser screen.
        main = (MainBrowserActivity) host.settle(1500);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void openEpaperRoutesToDialogsOrReaderAndOpensAnIssueOnDiskAtOnce() {
        MainBrowserJavaScriptInterface page = bridge(main);
        // Issue 0 is expected to fail; the error toast is awaited while time passes and the screen
        // draws.
        page.openEpaper("0");
        assertTrue(passFor(main, () -> main.getString(R.string.open_ePaper_error).equals(ShadowToast.getTextOfLatestToast()), 3000));

        // With the auto-download dialog pref unset, a bridge call only starts the matching dialog:
        // issue 13 the auto-download one, issue 12 the brochure one.
        page.openEpaper("13");
        assertEquals(AutoDownloadDialogActivity.class.getName(), AppHost.nextStarted(3000).getComponent().getClassName());
        page.openEpaper("12");
        assertEquals(BrouchureDialogActivity.class.getName(), AppHost.nextStarted(3000).getComponent().getClassName());

        EreaderActivity reader = openReader("13");
        reader.onBackPressed();
        host.settle(1000);
        // Counts from the server's request log how often issue 13's config has been fetched so
        // far.
        int configs = Collections.frequency(server.requests(), "/_fWS/json/epaper/13/AndroidConfig");
        // Reopening the issue now on disk at page 2 must reach that page without fetching the
        // config again, so the count stays equal.
        page.openEpaper("13", 2);
        EreaderActivity again = (EreaderActivity) host.settle(1000);
        assertTrue(AppHost.waitFor(() -> again.getEreaderController().getCurrentPage() == 2, 5000));
        assertEquals(configs, Collections.frequency(server.requests(), "/_fWS/json/epaper/13/AndroidConfig"));
    }

    @Test
    public void downloadStoresIssueAndItRendersIntoThePage() {
        EreaderActivity reader = openReader("13");

        EpaperDirFactory dirs = new EpaperDirFactory();
        // Each of the issue's three pages leaves a PDF and a thumbnail; the issue also leaves its
        // JSON and a preview image.
        for (int n = 1; n <= 3; n++) {
            assertTrue(dirs.getEpaperPdf(13, n).isFile());
            assertTrue(dirs.getEpaperThumbnail(13, n).isFile());
        }
        assertTrue(dirs.getEpaperJson(13).isFile());
        assertTrue(dirs.getPreviewImage(13).isFile());
        // The page's list of offline issues now names the edition.
        assertTrue(bridge(main).getOfflineEpapers().contains("Kreisausgabe"));
        // the rendered page: the header band in the issue's colour above white paper
        assertTrue(AppHost.waitFor(() -> isColour(reader, 160, 20, 0x2E7D32) && isColour(reader, 160, 300, 0xFFFFFF), 15000));
        // Rendering page 1 leaves its cache file.
        assertTrue(dirs.getEpaperCacheFile(13, 1).isFile());
    }

    @Test
    public void flipButtonsChangePageAndLastPageLeadsToBrowser() {
        EreaderActivity reader = openReader("13");
        EreaderFlipController flip = reader.getEreaderController();
        // On page 1 the left flip area is hidden, since there is no page before it.
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.leftFlipArea).getVisibility());

        click(reader, R.id.rightFlipArea);
        click(reader, R.id.rightFlipArea);
        // Each right tap moves one page, so two from page 1 reach page 3, and the left area shows
        // again.
        assertEquals(3, flip.getCurrentPage());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.leftFlipArea).getVisibility());
        click(reader, R.id.leftFlipArea);
        assertEquals(2, flip.getCurrentPage());
        // rotation keeps the page
        RuntimeEnvironment.setQualifiers("+land");
        // The landscape qualifier plus a configuration change on the top activity stands for a
        // rotation; the 300 ms wait lets it finish before the page is checked.
        host.top().configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        AppHost.waitFor(() -> false, 300);
        assertEquals(2, flip.getCurrentPage());
        // the system ends the reader; the download notification opens it again at the kept page
        reader.finish();
        host.settle(500);
        // A plain intent with no issue extras still opens the reader at the kept page 2.
        EreaderActivity again = (EreaderActivity) host.open(new Intent(RuntimeEnvironment.getApplication(), EreaderActivity.class));
        assertTrue(AppHost.waitFor(() -> again.getEreaderController().getCurrentPage() == 2, 5000));

        // From page 2 the first tap reaches the last page, 3, and the second goes past it into the
        // browser, which loads the library page.
        click(again, R.id.rightFlipArea);
        click(again, R.id.rightFlipArea);
        Activity browser = host.settle(1500);
        assertEquals("http://localhost:8080/epaper/", shadowOf((WebView) browser.findViewById(R.id.mainWebView)).getLastLoadedUrl());
    }

    @Test
    public void bookmarkOpensInTheRunningReaderAtItsPageAndBackLeavesToTheBrowser() {
        EreaderActivity reader = openReader("13");
        click(reader, R.id.rightFlipArea);
        click(reader, R.id.rightFlipArea);
        // On page 3 the bookmark list opens; its edit button brings a dialog whose positive button
        // adds one bookmark, so the list then holds one row.
        menu(reader, "Lesezeichen");
        Activity list = host.settle(500);
        list.findViewById(R.id.bookmark_edit).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.dialog(list) != null, 2000));
        AppHost.dialog(list).findViewById(android.R.id.button1).performClick();
        ListView rows = list.findViewById(R.id.bookmark_list);
        assertTrue(AppHost.waitFor(() -> rows.getAdapter() != null && rows.getCount() == 1, 2000));
        list.onBackPressed();
        // Back from the list returns to the same reader instance, not a new one.
        assertTrue(host.settle(500) == reader);
        click(reader, R.id.leftFlipArea);
        click(reader, R.id.leftFlipArea);

        menu(reader, "Lesezeichen");
        ListView again = host.settle(500).findViewById(R.id.bookmark_list);
        assertTrue(AppHost.waitFor(() -> again.getAdapter() != null && again.getCount() == 1, 2000));
        // Tapping the row's description returns to the running reader and moves it from page 1 to
        // the bookmarked page 3.
        again.getAdapter().getView(0, null, again).findViewById(R.id.boobkmark_element_description_wrapper).performClick();
        assertTrue(host.settle(500) == reader);
        assertTrue(AppHost.waitFor(() -> reader.getEreaderController().getCurrentPage() == 3, 3000));
        reader.onBackPressed();
        host.settle(500);
        // Back from the reader leaves the browser alone in the task.
        assertEquals(Collections.singletonList(main), host.task());
    }

    @Test
    public void sliderAndIndexShowTheirLabelsAndMoveToTheTappedPage() {
        EreaderActivity reader = openReader("13");
        // The close button brings up the slider; its gallery lists page labels and numbers in page
        // order, and the page without a label shows only its number.
        click(reader, R.id.closeButton);
        ViewGroup gallery = reader.findViewById(R.id.slider_gallery);
        assertEquals(List.of("Titel", "1", "2", "Kreis", "3"), texts(gallery));
        ViewGroup third = (ViewGroup) gallery.getChildAt(2);
        // The third item's last child is tapped; the reader goes to page 3 and the slider hides.
        third.getChildAt(third.getChildCount() - 1).performClick();
        assertEquals(3, reader.getEreaderController().getCurrentPage());
        assertFalse(reader.getEreaderController().getSlider().isShown());

        reader.getEreaderController().showIndex();
        ListView index = reader.findViewById(R.id.index_listview);
        // populateItems makes the shadowed list create its rows so their texts can be read; the
        // index leaves page 2 out.
        shadowOf(index).populateItems();
        assertEquals(List.of("Titel", "Seite 1", "Kreis", "Seite 3"), texts(index));
        // Tapping the first row goes to page 1 and removes the index view.
        index.getChildAt(0).performClick();
        assertEquals(1, reader.getEreaderController().getCurrentPage());
        assertNull(reader.findViewById(R.id.index_listview));
    }

    @Test
    public void searchPostsToTheSearchPageAndHighlightsTheChosenHit() throws Exception {
        EreaderActivity reader = openReader("13");
        menu(reader, "Suche");
        AlertDialog dialog = (AlertDialog) AppHost.dialog(reader);
        ((EditText) dialog.findViewById(R.id.search_dialgog_userinput)).setText("kreis");
        // The positive button starts the search for the typed word.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The search calls the server's search page; the 300 ms after that let the results load
        // into the search web view.
        assertTrue(AppHost.waitFor(() -> server.requests().contains("/_/tools/epapersuche.html"), 5000));
        AppHost.waitFor(() -> false, 300);
        WebView results = reader.findViewById(R.id.searchWebView);
        // The results arrive as data loaded with a base URL; each hit is a link calling
        // openSearchItem with an id and the word, and ids 1301 and 1303 are expected but not 1302.
        String page = shadowOf(results).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Android.openSearchItem(1301,'kreis')"));
        assertTrue(page.contains("Android.openSearchItem(1303,'kreis')"));
        assertFalse(page.contains("1302"));
        // The yellow pixels are counted before a hit is chosen, so the highlight is measured as
        // growth.
        int before = highlighted(reader);

        // the result page's link
        Object bridge = shadowOf(results).getJavascriptInterface("Android");
        // openSearchItem is found and invoked by reflection after setAccessible, so the call works
        // even if the bridge class is not public, just as the link on the results page would call
        // it.
        Method open = bridge.getClass().getMethod("openSearchItem", int.class, String.class);
        open.setAccessible(true);
        open.invoke(bridge, 1303, "kreis");
        assertTrue(AppHost.waitFor(() -> reader.getEreaderController().getCurrentPage() == 3, 2000));
        // More than five extra yellow pixels on page 3 show the hit is highlighted.
        assertTrue(passFor(reader, () -> highlighted(reader) > before + 5, 10000));
    }

    @Test
    public void interactiveLayersOpenTheirUrlInTheWebLayerOrTheBrowser() {
        EreaderActivity reader = openReader("13");
        // Waits up to 15 s for the layer request; if it never comes, the message gives online
        // state, slider state and the request log.
        assertTrue("online " + GlobalState.getInstance().isOnline() + ", slider " + reader.getEreaderController().getSlider().isShown()
                + ", requests " + server.requests(), passFor(reader, () -> server.requests().contains("/_fWS/json/epaper/13/getInteractiveLayers"), 15000));
        // the framed area of page 1 in the issue's layer colour
        assertTrue(passFor(reader, () -> isColour(reader, 21, 90, 0xE65100), 15000));

        // A tap inside page 1's framed area opens its link in the reader's own web layer.
        tap(reader, 160, 90, false);
        WebView layer = reader.findViewById(R.id.epaper_webview);
        assertEquals("http://localhost:8080/lokales/", shadowOf(layer).getLastLoadedUrl());

        // Back hides the web layer before anything else.
        reader.onBackPressed();
        assertFalse(layer.isShown());
        // After moving to page 3 and a second of waiting, a tap there starts an outside activity
        // whose intent data is the layer's link.
        reader.getEreaderController().moveToThisPage(1, 3);
        passFor(reader, () -> false, 1000);
        tap(reader, 100, 80, false);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://abo.localhost/fahrplan/", String.valueOf(browser.getData()));
    }

    @Test
    public void doubleTapZoomsWithASharperPatchAndBack() {
        EreaderActivity reader = openReader("13");
        // The cached render of page 1 must exist before zooming.
        assertTrue(passFor(reader, () -> new EpaperDirFactory().getEpaperCacheFile(13, 1).isFile(), 10000));
        MainEreaderLayer layer = reader.getEreaderController().getMainEreaderLayer();

        // A double tap zooms in, and the sharper patch is written to the issue's cache directory
        // as patch.jpg.
        tap(reader, 160, 300, true);
        assertTrue(layer.getZoom() > 1);
        File patch = new File(new EpaperDirFactory().getEpaperCacheDir(13), "patch.jpg");
        assertTrue(passFor(reader, patch::isFile, 10000));

        // A second double tap zooms back out to 1, within 0.01.
        tap(reader, 160, 300, true);
        assertEquals(1f, layer.getZoom(), 0.01f);
    }

    @Test
    public void readerMenuDownloadsFullPdfOnlyLoggedInAndLeadsOn() throws Exception {
        EreaderActivity reader = openReader("13");
        // The full PDF goes to a folder named after the app label in the public downloads
        // directory, as 13.pdf.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                reader.getString(R.string.label_name) + "/13.pdf");

        // first the app asks for the storage permission; denied, it explains before it asks again
        menu(reader, "PDF herunterladen");
        // The first menu tap only requests the write permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(reader).getLastRequestedPermission().requestedPermissions[0]);
        AppHost.answerPermissions(reader, false);
        // After the denial, this tap first shows an explanation dialog; its positive button asks
        // again, and granting tells the user to start the download again.
        menu(reader, "PDF herunterladen");
        ((AlertDialog) AppHost.dialog(reader)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.answerPermissions(reader, true);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("bitte starten Sie den Download erneut"));
        menu(reader, "PDF herunterladen");
        // Without a login the download is refused with a toast and no file is written.
        assertTrue(passFor(reader, () -> reader.getString(R.string.download_pdf_error_user_is_not_logged_in).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(pdf.exists());

        // the reader logs in (the session cookie the app's requests carry)
        new HttpRequest().getXMLString("http://localhost:8080/_/tools/rpcexec.html", Map.of("call", "directlogin", "user", "max", "plainpassword", "geheim"));
        menu(reader, "PDF herunterladen");
        // Once logged in, the file is written and a viewer is started for it with ACTION_VIEW, the
        // PDF type and the file's URI.
        assertTrue(passFor(reader, pdf::isFile, 5000));
        Intent viewer = AppHost.nextStarted(3000);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(pdf), viewer.getData());
        // The stored bytes must equal the server's PDF byte for byte.
        assertArrayEquals(new URL("http://localhost:8080/epaper-files/13/ausgabe.pdf").openStream().readAllBytes(), Files.readAllBytes(pdf.toPath()));

        menu(reader, "Lesehilfe");
        ((CompoundButton) reader.findViewById(R.id.list_entry_switch)).setChecked(false);
        // The reading-aid switch turns the interactive layer off, stored as "false".
        assertEquals("false", SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.EPAPER_INTERACTIVE_LAYER));

        File cached = new EpaperDirFactory().getEpaperCacheFile(13, 1);
        assertTrue(passFor(reader, cached::isFile, 10000));
        // The cache file's time before reloading; a reload must render the page again and so
        // change it.
        long rendered = cached.lastModified();
        menu(reader, "Seite neu laden");
        assertTrue(passFor(reader, () -> cached.isFile() && cached.lastModified() != rendered, 10000));

        menu(reader, "Lesezeichen");
        // The bookmark entry starts BookmarkActivity.
        assertEquals(BookmarkActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());

        menu(reader, "Bibliothek");
        // The library entry leads to the browser showing the library page.
        Activity library = host.settle(1500);
        assertEquals("http://localhost:8080/epaper/", shadowOf((WebView) library.findViewById(R.id.mainWebView)).getLastLoadedUrl());
    }

    @Test
    public void backClosesLayersSliderAndMenuBeforeLeavingAndAnIncompleteIssueIsRemoved() {
        EreaderActivity reader = openReader("13");
        reader.getEreaderController().showIndex();
        // Back closes the index first, then the slider, then the menu drawer, each without
        // finishing the reader; only the back after that leaves.
        reader.onBackPressed();
        assertNull(reader.findViewById(R.id.index_listview));
        click(reader, R.id.closeButton);
        reader.onBackPressed();
        assertFalse(reader.getEreaderController().getSlider().isShown());
        click(reader, R.id.menuEpaper);
        DrawerLayout drawer = reader.findViewById(R.id.drawer);
        assertTrue(passFor(reader, () -> drawer.isDrawerOpen(GravityCompat.START), 3000));
        reader.onBackPressed();
        assertTrue(passFor(reader, () -> !drawer.isDrawerOpen(GravityCompat.START), 3000));
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(host.settle(1500) instanceof MainBrowserActivity);
        // Leaving a complete issue keeps its directory on disk.
        assertTrue(new File(SharedPrefsController.getInstance().readEpaperPath(13)).isDirectory());

        // an issue whose download did not complete has no stored path: closing removes it
        EreaderActivity again = openReader("13");
        String dir = SharedPrefsController.getInstance().readEpaperPath(13);
        // Removing the stored path makes the open issue look incomplete, so closing it through the
        // menu deletes its directory.
        SharedPrefsController.getInstance().removeEpaperPath(13);
        menu(again, "Schließen");
        assertTrue(host.settle(1500) instanceof MainBrowserActivity);
        assertFalse(new File(dir).exists());
    }

    /** A tap (or double tap) on the screen, then the gesture timeouts pass. */
    private static void tap(Activity activity, float x, float y, boolean twice) {
        View screen = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // A double tap sends two down-up pairs 150 ms apart, each up 50 ms after its down, at the
        // same screen point.
        for (long down : twice ? new long[]{t, t + 150} : new long[]{t}) {
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // The clock moves a full second before the looper idles, so tap handling that waits for a
        // possible second tap runs now.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits while time passes and the screen draws (drawer animations run in draw). */
    private static boolean passFor(Activity activity, BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time; each round moves the main looper on 50 ms, draws the
        // screen and spends 20 ms in waitFor, and the condition is checked before every round, so
        // a true one returns at once.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen(activity);
            AppHost.waitFor(() -> false, 20);
        }
        return true;
    }

    /**
     * Draws the whole decor view into a new bitmap of the same size, so pixel checks see what the
     * screen would show.
     */
    private static Bitmap screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels in the yellow of the search hits. */
    private static int highlighted(Activity activity) {
        Bitmap bitmap = screen(activity);
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts as hit yellow when red and green are above 200 and blue is below
                // 190; white has blue 255 and is not counted.
                count += Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) < 190 ? 1 : 0;
            }
        }
        return count;
    }

    /** Opens the reader's menu with its icon and taps the entry. */
    private static void menu(Activity reader, String title) {
        // The menu icon opens the drawer, and the entry is clicked only once the drawer reports
        // open.
        click(reader, R.id.menuEpaper);
        DrawerLayout drawer = reader.findViewById(R.id.drawer);
        assertTrue(passFor(reader, () -> drawer.isDrawerOpen(GravityCompat.START), 3000));
        ListView list = reader.findViewById(R.id.list_sideways);
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are matched by the title of their list entry object; an unknown title fails
            // the test with that title.
            if (title.equals(((BaseListEntry) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Waits up to 3 s for the drawer to close, without failing if it stays visible.
                passFor(reader, () -> !drawer.isDrawerVisible(GravityCompat.START), 3000);
                return;
            }
        }
        throw new AssertionError(title);
    }

    private static boolean isColour(Activity activity, int x, int y, int rgb) {
        int p = screen(activity).getPixel(x, y);
        // The target is split into channels by shifts and masks, and the summed absolute
        // difference must be under 72: a pixel off by 20 in each channel (60) matches, one off by
        // 30, 30 and 20 (80) does not.
        return Math.abs(Color.red(p) - (rgb >> 16 & 255)) + Math.abs(Color.green(p) - (rgb >> 8 & 255)) + Math.abs(Color.blue(p) - (rgb & 255)) < 72;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppHost.texts(view, texts);
        return texts;
    }

    private static void click(Activity activity, int id) {
        // Idling the main looper after the click runs what the click posted before the caller
        // checks.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainBrowserJavaScriptInterface bridge(Activity activity) {
        WebView web = activity.findViewById(R.id.mainWebView);
        // The object the web view registered under "Android", so tests call openEpaper as the page
        // would.
        return (MainBrowserJavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    /** Opens the issue from the page (no auto-download dialog) and waits until it is complete. */
    private EreaderActivity openReader(String id) {
        // Turning the auto-download dialog off sends issues without brochures straight to the
        // reader.
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG, "false");
        bridge(main).openEpaper(id);
        Activity top = host.settle(1500);
        assertTrue(String.valueOf(top), top instanceof EreaderActivity);
        // The stored path is written only when the download completes, so up to 15 s are allowed
        // before the reader is returned.
        assertTrue(AppHost.waitFor(() -> !TextUtils.isEmpty(SharedPrefsController.getInstance().readEpaperPath(Integer.parseInt(id))), 15000));
        return (EreaderActivity) top;
    }
}
