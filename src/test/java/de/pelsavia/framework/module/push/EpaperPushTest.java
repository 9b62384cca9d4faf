package de.pelsavia.framework.module.push;

import static de.pelsavia.framework.module.push.PushTest.latestNotification;
import static de.pelsavia.framework.module.push.PushTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.pelsavia.framework.AppHost;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.standin.PublisherServer;
import de.pelsavia.webapp.fnp.R;

/**
 * E-paper pushes (epaperDownload, epaperUpdate): the receiver starts the DownloadService, whose
 * Downloader waits for the network rule (Wi-Fi only by default) and asks the server for the issue.
 * Its own JVM: a Downloader left waiting for Wi-Fi polls on in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class EpaperPushTest {

    private static final String CONFIG = "/_fWS/json/epaper/%s/AndroidConfig";
    private static final String FETCH_LIST = "/_fWS/json/epaper/0/fetchList/?ids[]=999";

    private final AppHost host = new AppHost();
    private PublisherServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void epaperPushWaitsForWifiSkipsUpdatesOfMissingIssuesAndOffersDeactivationWithoutAccess() throws Exception {
        server = PublisherServer.start(8080);
        host.launch(StartUpActivity.class);
        host.settle(1500);

        // Robolectric's network is no Wi-Fi: the download waits
        assertTrue(AppHost.deliverPush(push("type", "epaperDownload", "epaperId", "998", "pushId", "1")));
        AppHost.waitFor(() -> false, 1500);
        assertFalse(server.requests().contains(String.format(CONFIG, "998")));

        AppHost.wifi();
        // an update of an issue that is not on the device: nothing to update
        AppHost.deliverPush(push("type", "epaperUpdate", "epaperId", "999", "pushId", "2"));
        AppHost.waitFor(() -> false, 1500);
        assertFalse(server.requests().contains(String.format(CONFIG, "999")));

        // no access to the issue: the server's list is asked, the user is offered to deactivate
        AppHost.deliverPush(push("type", "epaperDownload", "epaperId", "999", "pushId", "3"));
        assertTrue(AppHost.waitFor(() -> !AppHost.notifications().isEmpty(), 3000));
        assertTrue(server.requests().contains(FETCH_LIST));
        Notification n = latestNotification();
        assertEquals("Automatischer Download fehlgeschlagen", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Sie haben keine Zugriffsberechtigung, wollen Sie den automatischen Download"));
        assertTrue(server.requests().contains(String.format(CONFIG, "999")));

        AppHost.tapLatestNotification();
        Activity top = host.settle(1500);
        assertTrue(top instanceof MainBrowserActivity);
        Dialog dialog = AppHost.dialog(top);
        assertEquals(top.getString(R.string.auto_download_diaglog_message_unsubscribe),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(android.R.id.button2).performClick(); // "OK"
        assertTrue(AppHost.waitFor(() -> server.requests().stream().filter(FETCH_LIST::equals).count() == 2, 3000));
    }
}
