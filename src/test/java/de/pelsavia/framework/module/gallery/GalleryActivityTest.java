/*
 * Opens the picture gallery by handing fcmsapp: links to the main WebView's client. The tests then
 * read the pager, the captions and the request log of the local publisher server. On its first
 * call in a test, openFromPage starts the server and the main browser and keeps both in fields.
 * Later calls in the same test reuse them, so one test can open several galleries. The tests check
 * that series load in chunks of twenty ahead of the shown picture, and cover swiping, tap-to-hide,
 * share and back. They also cover a series the server refuses and a picture id the series lacks.
 * Fixed waits after each action give the pager and image loads time to finish.
 */
package de.pelsavia.framework.module.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.AppStart;
import de.pelsavia.framework.module.gallery.view.GalleryActivity;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * The picture gallery, opened from a gallery link on a page of the main browser.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Request path up to the offset. The tests append the offset and "&count=20" to match exact
     * entries in the server's log.
     */
    private static final String SERIES = "/_fWS/json/picture_gallery/1/fetchSeries/?offset=";

    private final AppHost host = new AppHost();
    private PublisherServer server;
    /**
     * Main browser from the first openFromPage in a test, reused by later calls.
     */
    private Activity main;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void linkOpensGalleryAtPictureOnSecondPageAndSwipes() throws Exception {
        Activity gallery = openFromPage("fcmsapp://gallery/1/22");
        ViewPager pager = gallery.findViewById(R.id.gallery_view_pager);

        // Pager positions count from zero, so picture 22 is item 21.
        assertEquals(21, pager.getCurrentItem());
        assertShows(gallery, "22 von 45", "Stadtfest: Kirchturm, Bild 22", "20.08.2016 - Foto: Anna Berger");
        assertNotNull(shownPicture(pager).getDrawable());
        List<String> requests = server.requests();
        // Picture 22 lies in the chunk at offset 20, which holds pictures 21 to 40. That chunk may
        // only be requested after the first chunk at offset 0.
        assertTrue(requests.indexOf(SERIES + "0&count=20") < requests.indexOf(SERIES + "20&count=20"));
        // Showing a picture requests a path under gallery-pixel that names the gallery id and the
        // picture id.
        assertTrue(requests.contains("/gallery-pixel/picture_gallery/1/22"));
        // the page after the second one is asked for before it is needed
        assertTrue(requests.contains(SERIES + "22&count=20"));

        // The swipe moves one picture on. The pass lets the scroll and the new image load finish.
        AppStart.swipe(pager);
        AppHost.pass(500);

        assertEquals(22, pager.getCurrentItem());
        assertShows(gallery, "23 von 45", "Stadtfest: Festzelt, Bild 23", "20.08.2016 - Foto: Jonas Keller");
        assertNotNull(shownPicture(pager).getDrawable());
        assertTrue(server.requests().contains("/gallery-pixel/picture_gallery/1/23"));
        // The next chunk starts one past the shown item. Item 21 asked for offset 22, so item 22
        // now asks for offset 23.
        assertTrue(server.requests().contains(SERIES + "23&count=20"));
    }

    @Test
    public void articlePicturesTapShareAndBack() throws Exception {
        Activity gallery = openFromPage("fcmsapp://articlepictures/7/202");
        ViewPager pager = gallery.findViewById(R.id.gallery_view_pager);
        View header = gallery.findViewById(R.id.gallery_header);
        View footer = gallery.findViewById(R.id.gallery_footer);

        // Article pictures come from the article's own series endpoint: article 7, first chunk.
        assertTrue(server.requests().contains("/_fWS/json/article/7/fetchPictureSeries/?offset=0&count=20"));
        // Picture 202 is the second of the article's three pictures.
        assertShows(gallery, "2 von 3", "Hochwasser: Rathaus, Bild 2", "02.06.2016 - Foto: Jonas Keller");

        // The first tap hides header and footer, and the second tap shows them again.
        tap(shownPicture(pager));
        assertEquals(View.INVISIBLE, header.getVisibility());
        assertEquals(View.INVISIBLE, footer.getVisibility());
        tap(shownPicture(pager));
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.VISIBLE, footer.getVisibility());

        gallery.findViewById(R.id.gallery_share).performClick();
        // Share starts a send intent whose text is the URL of the picture file on the server.
        Intent share = AppHost.nextStarted(500);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://localhost:8080/gallery-pictures/202.png", share.getStringExtra(Intent.EXTRA_TEXT));

        gallery.findViewById(R.id.gallery_back).performClick();
        assertTrue(host.settle(500) instanceof MainBrowserActivity);
    }

    @Test
    public void forbiddenSeriesShowsToastAndUnknownPictureOpensAtFirst() throws Exception {
        Activity gallery = openFromPage("fcmsapp://gallery/2/151");

        // The server refuses gallery 2. The activity still opens, shows the toast and has an empty
        // adapter.
        assertEquals("Sie haben keine Zugriffsberechtigung auf die Galerie.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewPager) gallery.findViewById(R.id.gallery_view_pager)).getAdapter().getCount());

        // Back returns to the main browser. The server already runs, so openFromPage skips the
        // start-up.
        gallery.onBackPressed();
        host.settle(500);
        gallery = openFromPage("fcmsapp://gallery/1/999");

        // Picture 999 is not among the 45, so the gallery falls back to the first picture.
        assertShows(gallery, "1 von 45", "Stadtfest: Marktplatz, Bild 1", "20.08.2016 - Foto: Anna Berger");
        // While it looks for 999, the gallery reaches the last chunk at offset 40, which holds
        // pictures 41 to 45.
        assertTrue(server.requests().contains(SERIES + "40&count=20"));
    }

    private Activity openFromPage(String link) throws Exception {
        // A null server means this is the first gallery of the test.
        if (server == null) {
            server = PublisherServer.start(8080);
            host.launch(StartUpActivity.class);
            main = host.settle(1500);
            assertTrue(String.valueOf(main), main instanceof MainBrowserActivity);
        }
        WebView web = main.findViewById(R.id.mainWebView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        Activity gallery = host.settle(1500);
        assertTrue(String.valueOf(gallery), gallery instanceof GalleryActivity);
        // Gives the pager time to lay out its pages and load the shown picture.
        AppHost.pass(500);
        return gallery;
    }

    private static void assertShows(Activity gallery, String number, String text, String dateAndAuthor) {
        assertEquals(number, ((TextView) gallery.findViewById(R.id.gallery_number)).getText().toString());
        assertEquals(text, ((TextView) gallery.findViewById(R.id.gallery_desc)).getText().toString());
        assertEquals(dateAndAuthor, ((TextView) gallery.findViewById(R.id.gallery_date_and_author)).getText().toString());
    }

    /** The page the pager shows now. */
    private static ImageView shownPicture(ViewPager pager) {
        // The pager also keeps neighbouring pages as children. The shown page is the one whose
        // left edge equals the pager's scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return (ImageView) page;
            }
        }
        // Reached when no child lines up with the current scroll position.
        throw new AssertionError("keine Seite sichtbar");
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one down time and land at the view's centre, 50 ms apart, so the
            // view sees one short tap.
            MotionEvent event = MotionEvent.obtain(now, now + 50, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            // Returns the event to the pool once it has been dispatched.
            event.recycle();
        }
        AppHost.pass(500);
    }
}
