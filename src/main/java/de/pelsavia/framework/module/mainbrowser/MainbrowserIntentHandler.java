/*
 * Decides what the main browser loads from the Intent it was started with. onStartUp picks the
 * start URL: the "url" extra, or the home URL. onResume checks the extras in a fixed order
 * (ereader URL, epaper id, epaper push, breaking news push, urlToLoadInMainBrowser, url) and
 * handles only the first match. In most cases it then replaces the activity's intent with an empty
 * one so the action is not repeated on the next resume. An epaper id opens a dialog that offers to
 * switch off automatic download for that epaper.
 */
package de.pelsavia.framework.module.mainbrowser;

import android.content.Context;
import android.content.Intent;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.mainbrowser.view.MainBrowserActivity;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadDeactivator;
import de.pelsavia.framework.module.push.counting.PushCountingWebService;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.webapp.fnp.R;

/**
 * Intents can be oriented to a special phase of work, called pahse.
 * For each phase there should be an own Hanlder.
 *
 */
public class MainbrowserIntentHandler {

    /**
     * get the correct url which should be loaded on app-start-up.
     *
     * @return The url from the intent, or the home url if the intent has none.
     */
    public String onStartUp(Intent intent) {

        String mainBrowserUrlToLoad = null;

        // Only a non-null "url" string extra counts; a missing intent, missing extras or a missing
        // key all fall back to the home URL.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString("url") != null) {
            mainBrowserUrlToLoad = intent.getExtras().getString("url");
        } else {
            mainBrowserUrlToLoad = BaseClass.getInstance().getHomeUrl();
        }

        return mainBrowserUrlToLoad;
    }

    /**
     * Order matters: an intent carrying both an ePaperId and an epaperUpdate type shows the
     * deactivation dialog and never loads alternativeUrl.
     */
    public void onResume(MainBrowserActivity mainBrowserActivity) {
        // followIntentActions
        // 1. is intent reader-related? (or is an epaper clicked on ereader)
        // 2. is intent Push-related?

        if (mainBrowserActivity != null && mainBrowserActivity.getIntent() != null) {

            Intent intent = mainBrowserActivity.getIntent();

            // With no extras nothing happens and the intent is kept, so this check runs again on
            // every resume.
            if (intent.getExtras() != null) {
                // 1. ereader
                if (intent.getStringExtra("urlFromEreader") != null) {

                    mainBrowserActivity.loadContent("url", intent.getStringExtra("urlFromEreader"));

                    // Clearing the intent stops the same action from firing again when the
                    // activity resumes later.
                    mainBrowserActivity.setIntent(new Intent());

                } else if (intent.getExtras().getString("ePaperId") != null && !intent.getExtras().getString("ePaperId").equals(String.valueOf(-1))) {
                    // An ePaperId of "-1" counts as absent. Otherwise only the dialog is shown and
                    // no content is loaded.
                    showAutoDownloadDeactivationDialog(intent, mainBrowserActivity);
                    mainBrowserActivity.setIntent(new Intent());
                }

                // 2. Push
                else if ("epaperUpdate".equalsIgnoreCase(intent.getExtras().getString("type")) || "epaperDownload".equalsIgnoreCase(intent.getExtras().getString("type"))) {
                    // The push's alternativeUrl is resolved through buildBaseUrl, while the
                    // breaking news URL below is loaded as it is.
                    mainBrowserActivity.loadContent("url", BaseClass.getInstance().buildBaseUrl(
                            intent.getExtras().getString("alternativeUrl")));
                    mainBrowserActivity.setIntent(new Intent());
                } else if ("breakingNews".equalsIgnoreCase(intent.getExtras().getString("type"))) {
                    // Loads the pushed URL and reports the push with pushId as opened. Clearing
                    // the intent afterwards keeps the open from being counted twice.
                    mainBrowserActivity.loadContent("url", intent.getExtras().getString("pushedUrl"));
                    // counting
                    new PushCountingWebService().setOpened(mainBrowserActivity.getApplicationContext(), intent.getExtras().getString("pushId"));
                    // drop action-handling
                    mainBrowserActivity.setIntent(new Intent());
                } else if (intent.getExtras().getString("urlToLoadInMainBrowser") != null) {
                    // Resolved through buildBaseUrl, while the plain "url" extra below is loaded
                    // unchanged.
                    String tmpString = intent.getExtras().getString("urlToLoadInMainBrowser");

                    // build the clean url
                    String url = BaseClass.getInstance().buildBaseUrl(tmpString);

                    // load this url
                    mainBrowserActivity.loadContent("url", url);
                    mainBrowserActivity.setIntent(new Intent());
                } else if (intent.getExtras().getString("url") != null) {
                    String url = intent.getExtras().getString("url");

                    // load this url
                    mainBrowserActivity.loadContent("url", url);
                    mainBrowserActivity.setIntent(new Intent());
                } else {
                    // no intent-action possible
                    Logger.getLogger(this).error("Keine Zuordnung durch den Intent möglich");
                }
            }
        } else {
            // Reached only when the activity or its intent is null.
            Logger.getLogger(this).error("Konnte in onResume den Intent nicht handeln");
        }
    }

    private void showAutoDownloadDeactivationDialog(Intent intent, Context context) {
        // Title and message stay empty when the type is neither epaperDownload nor epaperUpdate,
        // but the dialog is still shown.
        String alertTitle = "";
        String alertMessage = "";

        // Read once into a final local so the confirm lambda can capture it after the caller has
        // replaced the intent.
        final String ePaperId = intent.getExtras().getString("ePaperId");

        if ("epaperDownload".equalsIgnoreCase(intent.getExtras().getString("type"))) {
            alertTitle = context.getResources().getString(R.string.auto_download_diaglog_title_unsubscribe);
            alertMessage = context.getResources().getString(R.string.auto_download_diaglog_message_unsubscribe);
        } else if ("epaperUpdate".equalsIgnoreCase(intent.getExtras().getString("type"))) {
            alertTitle = context.getResources().getString(R.string.auto_epaperUpdate_diaglog_title_unsubscribe);
            alertMessage = context.getResources().getString(R.string.auto_epaperUpdate_success_message_unsubscribe);
        }

        // "OK" deactivates automatic download for ePaperId and "Nein" only closes the dialog.
        AlertDialogHandler.getExtendedAlertDialog(
                context,
                alertTitle,
                alertMessage,
                "OK",
                "Nein",
                (dialog, which) -> {
                    // confirmed => unsubscribe epaper / no auto download wanted.
                    new AutoDownloadDeactivator().deactivate(context, ePaperId);
                    dialog.dismiss();
                },
                (dialog, which) -> dialog.dismiss()
        ).show();
    }
}
