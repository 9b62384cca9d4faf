/*
 * Starts the app with no PublisherServer running and expects a dialog that shows the
 * critical-error text.
 */
package de.pelsavia.framework.module.startup;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.pelsavia.framework.AppHost;

/**
 * Start without a reachable server and without a stored config: the app shows the critical error.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWithoutServerTest {

    @Test
    public void startWithoutServerAndConfigShowsCriticalError() {
        new AppHost().launch(StartUpActivity.class);

        // Polls until AppHost reports an open dialog, failing if none appears within the 10000
        // limit.
        assertTrue("kein Dialog", AppHost.waitFor(() -> AppHost.dialog() != null, 10000));
        List<String> texts = new ArrayList<>();
        // Collects the texts in the dialog's view tree, and the assertion message prints them if
        // the expected one is missing.
        AppHost.texts(AppHost.dialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Kritischer Fehler"));
    }
}
