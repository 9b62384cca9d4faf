/*
 * Downloads or refreshes one ePaper edition in the background, depending on whether type is
 * "epaperDownload" or "epaperUpdate". run first drops an update whose edition is no longer stored.
 * It then polls the network every minute until the prerequisites hold, and requests the edition's
 * config from FcmsWebservice. The callback checks, in order, the response, the permission, the
 * login cookie, whether the edition is open and the user's update preference. It then downloads
 * the edition, its thumbnails and PDFs, stores the base path, builds a preview, renders every
 * page, notifies the user, loads brochures and subscribes to updates. Every user message goes
 * through notifyUser, which opens StartUpActivity with either the edition id or a fallback URL.
 */
package de.pelsavia.framework.module.push.autodownload;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.webkit.CookieManager;

import de.pelsavia.framework.core.ApplicationWrapper;
import de.pelsavia.framework.core.ConnectionReceiver;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.brochure.Brochure;
import de.pelsavia.framework.module.brochure.BrochureDownloader;
import de.pelsavia.framework.module.brochure.BrochurePreviewMaker;
import de.pelsavia.framework.module.brochure.BrochureWebService;
import de.pelsavia.framework.module.brochure.IBrochureCallback;
import de.pelsavia.framework.module.brochure.presenter.BrochureDialogPresenter;
import de.pelsavia.framework.module.ereader.data.Epaper;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.data.EpaperDownloader;
import de.pelsavia.framework.module.ereader.data.PreviewGenerator;
import de.pelsavia.framework.module.ereader.nativeApi.MuPDFSettings;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;
import de.pelsavia.framework.module.ereader.render.RenderTask;
import de.pelsavia.framework.module.ereader.ui.BitmapHolder;
import de.pelsavia.framework.module.push.epaperupdate.CurrentEpaper;
import de.pelsavia.framework.module.push.epaperupdate.EpaperUdpateWebService;
import de.pelsavia.framework.module.push.epaperupdate.EpaperUpdateState;
import de.pelsavia.framework.module.session.CookieStateInspector;
import de.pelsavia.framework.module.settings.BrochureSettingsActivity;
import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ExpireHandler;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.NetworkHandler;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;
import de.pelsavia.framework.utility.web.webservice.WebserviceResponse;
import de.pelsavia.webapp.fnp.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs one job for a single edition; run can block for minutes while it waits for the network, so
 * it is meant for a worker thread.
 */
public class Downloader extends BasicClass implements Runnable {

    private Context context = null;

    /**
     * Edition id used as the key for every web service call, shared-preferences entry and
     * directory lookup.
     */
    private int ePaperId = 0;

    /**
     * Compared case-insensitively against "epaperDownload" and "epaperUpdate" to choose messages
     * and behaviour; it is also copied into every notification's extras.
     */
    private final String type;

    /**
     * Pause in milliseconds between prerequisite checks, so 60000 means one minute.
     */
    private final int waitingTime = 60000;

    /**
     * Passed to every notification; it defaults to true and must be changed through setSound
     * before run to take effect.
     */
    private boolean sound = true;

    public Downloader(Context context, int ePaperId, String type) {
        this.context = context;
        this.ePaperId = ePaperId;
        this.type = type;
    }

    @Override
    public void run() {
        // An update only makes sense for an edition still on the device; a null or empty stored
        // path ends the job before any network call.
        if("epaperUpdate".equalsIgnoreCase(type)) {
            String epaperPath = SharedPrefsController.getInstance().readEpaperPath(ePaperId);
            if(!isEpaperSaved(epaperPath)) {
                getLogger().debug("Das ePaper " + ePaperId + " befindet sich nicht mehr auf dem Gerät,  daher kein Update anstoßen");
                return;
            }
        }
        // only run the following scope if no previous return
        while (!checkPrequisites()) {
            // The loop ends only once the device is online on an accepted network type; there is
            // no retry limit, so the thread can wait indefinitely.
            Logger.getLogger(Downloader.class).info("AutoDowload wartet, da Voraussetzungen nicht erfüllt.");

            try {
                Thread.sleep(waitingTime);
            } catch (InterruptedException e) {
                Logger.getLogger(Downloader.class).error(e);
                // Restores the interrupt flag so the owner of the thread can see it, then abandons
                // the job without notifying the user.
                Thread.currentThread().interrupt();
                return;
            }
        }

        // Requests the edition's AndroidConfig; all later decisions run inside this callback, and
        // each failed check returns early, so a later step never runs after an earlier failure.
        new FcmsWebservice().call(response -> {

            // response error
            if (response == null || response.getData() == null) {
                informUserOfConnectionFailure();
                return;
            }

            // permission error
            if (!hasPermission(response.getData())) {

                // The permission notification names the issue from the list response.
                FcmsWebservice.IWebserviceCallback callback = callbackResponse -> informUserOfPermissionFailure(callbackResponse);

                // A second request fetches the edition list so the message can name the issue; if
                // that response is null, informUserOfPermissionFailure falls back to text without
                // an issue name.
                new AutoDownloadWebService(callback).fetchList(String.valueOf(ePaperId));

                return;
            }

            // login error
            if (!isLoggedIn()) {
                informUserOfLoginFailure();
                return;
            }

            // custom error
            if (!readyToUpdate()) {
                // For updates this means the edition is open in the reader, so the job stops
                // rather than replace files in use.
                getLogger().info("Der User liest gerade die Ausgabe mit der Id " + ePaperId);
                notifyUser(context, context.getResources().getString(R.string.auto_epaperUpdate_epaperOpen_message), context.getResources().getString(R.string.auto_epaperUpdate_epaperOpen_title));
                return;
            }

            // custom error
            if (!getUserState()) {
                getLogger().info("Der User möchte keine Aktualisierung haben.");
                return;
            }

            // everything is set, epaper might be downloaded
            EpaperDownloader epaperDownloader = new EpaperDownloader(this.context);
            // start yields null on failure, and that case is handled just below before any file
            // download.
            Epaper ePaper = epaperDownloader.start(ePaperId);

            // custom error
            if (ePaper == null) {
                notifyUser(context, "Fehlerhafter Download.", "Der Download wurde abgebrochen.");
                getLogger().panic("Konnte die Ausgabe nicht downloaden, Grund: ePaper -> " + ePaper + " vom ePaper mit der Id: " + ePaperId);
                return;
            }

            // download the thumbnails and the pdf files of the epaper
            EpaperDownloader.downloadThumbs(ePaperId, UtilsMap.getMapValuesAsList(ePaper.getEpaperData().getThumbUrl()));
            EpaperDownloader.downloadPdfFiles(ePaperId, UtilsMap.getMapValuesAsList(ePaper.getEpaperData().getPdfUrl()));

            // store the epaper base path
            SharedPrefsController.getInstance().writeEpaperPath(ePaperId, new EpaperDirFactory().getEpaperBasePath(ePaperId));

            // before pdf rendering make a preview of the epaper
            int pageId = 1;
            // The preview is built from the thumbnail URL stored under page key 1.
            new PreviewGenerator().generate(ePaper.getEpaperData().getThumbUrl().get(pageId), new EpaperDirFactory().getPreviewImage(ePaperId), ePaperId, null);

            // pdf files are available, so start rendering
            startRendering(ePaper);

            // Runs after the new edition is stored, so the expiry check includes it.
            ExpireHandler.getInstance().checkSavedEpapers();

            informUserOfSuccess(ePaper.getEpaperData().getEdition());

            loadBrochures(ePaper.getEpaperData().getEdition());

            // subscribe to updates of this epaper
            subscribeEpaperUpdate();
        }, "epaper", "AndroidConfig", String.valueOf(ePaperId), new HashMap<>());
    }

    /**
     * Treats a null or empty path as "not stored"; any other string counts as stored, and the
     * directory itself is not checked.
     */
    private boolean isEpaperSaved(String path) {
        return path != null && !path.isEmpty();
    }

    /**
     * Download jobs always proceed, while update jobs ask EpaperUpdateState; any other type yields
     * false, which stops the job silently.
     */
    private boolean getUserState() {
        boolean userState = false;
        if("epaperDownload".equalsIgnoreCase(type)) {
            userState = true;
        } else if("epaperUpdate".equalsIgnoreCase(type)) {
            userState = new EpaperUpdateState().getUserState();
        }
        getLogger().debug("getUserState: " + userState);

        return userState;
    }

    /**
     * For updates, readiness is false only when CurrentEpaper reports this id. For example, with
     * ePaperId 42 and a current value of "42" the job stops, while "17" lets it proceed. Any type
     * other than the two known ones yields false.
     */
    private boolean readyToUpdate() {
        boolean ready = false;

        if("epaperDownload".equalsIgnoreCase(type)) {
            ready = true;
        } else if("epaperUpdate".equalsIgnoreCase(type)) {
            if(!(new CurrentEpaper().get().equals(String.valueOf(ePaperId)))) {
                ready = true;
            }
        }
        getLogger().debug("readyToUpdate: " + ready);

        return ready;
    }

    /**
     * Picks the logged-off message by type; for any other type no notification is shown.
     */
    private void informUserOfLoginFailure() {
        if("epaperDownload".equalsIgnoreCase(this.type)) {
            notifyUser(context, context.getResources().getString(R.string.auto_download_service_error_loggedOff_message), context.getResources().getString(R.string.auto_download_service_error_loggedOff_title));
        } else if ("epaperUpdate".equalsIgnoreCase(this.type)) {
            notifyUser(context, context.getResources().getString(R.string.auto_epaperUpdate_error_loggedOff_message), context.getResources().getString(R.string.auto_epaperUpdate_error_loggedOff_title));
        }
    }

    private void informUserOfPermissionFailure(WebserviceResponse response) {
        if (response != null && response.getData() != null) {
            Json json = new Json();
            // Decodes the response into nested maps. The issue name is read at data → <edition id>
            // → data → issueName, so for id 42 the lookup is data["42"]["data"]["issueName"].
            Map<String, Object> data = json.decode(response.getData().toString());

            String issueName = UtilsMap.getString("data", String.valueOf(ePaperId), "data", "issueName", data);
            UtilsMap.getInt("data", "data", "issueId", data);

            if ("epaperDownload".equalsIgnoreCase(type)) {
                // Passing ePaperId makes the notification carry the edition id instead of the
                // fallback URL, so the app can offer to disable automation for this edition.
                notifyUser(context, "Sie haben keine Zugriffsberechtigung, wollen Sie den automatischen Download für die Ausgabe " + issueName + " deaktivieren?", context.getResources().getString(R.string.auto_download_service_error_loggedOff_title), ePaperId);
            } else if ("epaperUpdate".equalsIgnoreCase(type)) {
                notifyUser(context, "Sie haben keine Zugriffsberechtigung, wollen Sie die automatische Aktualisierung für die Ausgabe " + issueName + " deaktivieren?", context.getResources().getString(R.string.auto_epaperUpdate_error_loggedOff_title), ePaperId);
            }
        } else {
            if ("epaperDownload".equalsIgnoreCase(type)) {
                notifyUser(context, "Sie haben keine Zugriffsberechtigung, wollen Sie den automatischen Download deaktivieren?", context.getResources().getString(R.string.auto_download_service_error_loggedOff_title), ePaperId);
            } else if ("epaperUpdate".equalsIgnoreCase(type)) {
                notifyUser(context, "Sie haben keine Zugriffsberechtigung, wollen Sie die automatische Aktualisierung deaktivieren?", context.getResources().getString(R.string.auto_epaperUpdate_error_loggedOff_title), ePaperId);
            }
        }
    }

    /**
     * The message includes the edition name from the downloaded data; any other type shows
     * nothing.
     */
    private void informUserOfSuccess(String edition) {
        if ("epaperDownload".equalsIgnoreCase(type)) {
            notifyUser(context, "Die Ausgabe \"" + edition + "\" wurde heruntergeladen.", context.getResources().getString(R.string.auto_download_service_success_title));
        } else if ("epaperUpdate".equalsIgnoreCase(type)) {
            notifyUser(context, "Die Ausgabe \"" + edition + "\" wurde aktualisiert.", context.getResources().getString(R.string.auto_epaperUpdate_success_title));
        }
    }

    /**
     * Both messages are fixed German texts rather than resources; any other type shows nothing.
     */
    private void informUserOfConnectionFailure() {
        if("epaperDownload".equalsIgnoreCase(type)) {
            notifyUser(context, "Während des Downloadvorgangs der Ausgabe gab es Verbindungsprobleme.","Automatischer Download war nicht erfolgreich.");
        } else if ("epaperUpdate".equalsIgnoreCase(type)) {
            notifyUser(context, "Während der Aktualisierung der Ausgabe gab es Verbindungsprobleme.","Automatische Aktualisierung war nicht erfolgreich.");
        }
    }

    /**
     * Only initial downloads register for update pushes; the response is only logged, and a failed
     * registration is not reported to the user.
     */
    public void subscribeEpaperUpdate() {
        if("epaperDownload".equalsIgnoreCase(type)) {
            FcmsWebservice.IWebserviceCallback webServiceCallback = new FcmsWebservice.IWebserviceCallback() {
                @Override
                public void webServiceResponse(WebserviceResponse webserviceResponse) {
                    getLogger().debug("Aktualisierungsanmeldung für ePapder mit Id " + ePaperId + " beendet.");
                    if (webserviceResponse != null && webserviceResponse.getData() != null) {
                        getLogger().debug("Response: " + webserviceResponse.getData());
                    }
                }
            };

            EpaperUdpateWebService service = new EpaperUdpateWebService(webServiceCallback);
            service.subscribe(this.context, String.valueOf(ePaperId));
        }
    }

    private boolean isLoggedIn() {
        CookieStateInspector inspector = new CookieStateInspector();
        // Reads the WebView cookies for the app's base domain; CookieStateInspector decides from
        // that cookie string whether a session exists.
        String cookieString = CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme());

        return inspector.isLoggedIn(cookieString);
    }

    /**
     * optString returns an empty string when "forbidden" is absent, so a missing or empty value
     * means access is granted, and any non-empty value means it is denied.
     */
    private boolean hasPermission(JSONObject jsonObject) {
        String androidConfig =	jsonObject.optString("forbidden");
        return !(androidConfig != null && !androidConfig.isEmpty());
    }

    private void loadBrochures(final String name) {
        // Update runs skip brochures; only downloads go on to fetch them.
        if("epaperUpdate".equalsIgnoreCase(type)) {
            getLogger().debug("Es war ein EpaperUpdate, daher keine Prospekte laden");
        } else {
            IBrochureCallback callback = new IBrochureCallback() {
                @Override
                public void webServiceResponse(WebserviceResponse webserviceResponse) {

                    if (webserviceResponse == null || webserviceResponse.getData() == null) {
                        return;
                    }

                    JSONObject response = webserviceResponse.getData();
                    Json json = new Json();
                    Map<String, Object> brochuresAndroidConfig = json.decode(response.toString());

                    // This local edition id comes from data.editionId in the brochure response and
                    // hides the field; the subscription check below uses this value.
                    Integer ePaperId = UtilsMap.getInt("data", "editionId", brochuresAndroidConfig);

                    BrochureDialogPresenter brochurePresenter = new BrochureDialogPresenter(null);
                    if (brochurePresenter.hasBrochure(brochuresAndroidConfig)) {

                        if (BrochureSettingsActivity.isBrochureSubscribed(ePaperId)) {
                            BrochureDownloader brochureDownloader = new BrochureDownloader();
                            // Downloads every brochure id listed in the config. The preview
                            // callback posts one notification naming the edition, and finished
                            // does nothing per brochure.
                            brochureDownloader.load(context, new BrochureDialogPresenter(null).getBrochureIdsAsList(brochuresAndroidConfig), new

                                    BrochurePreviewMaker.IBrochurePreviewCallback() {
                                        @Override
                                        public void notifyUser() {
                                            Downloader.this.notifyUser(context, "Die Prospektbeilagen für die Ausgabe \"" + name + "\" wurden heruntergeladen.", context.getResources().getString(R.string.brochure_notify_notification));
                                        }

                                        @Override
                                        public void finished(Brochure brochure) {
                                        }
                                    });

                        } else {
                            getLogger().debug("Der User hat die Prospekte für diese Ausgabe nicht abonniert.");
                        }
                    } else {
                        getLogger().debug("Die Ausgabe hat keine verlinkten Prospekte.");
                    }
                }
            };

            // The callback above runs only when this request answers; a null response or null data
            // ends it silently.
            new BrochureWebService(callback).getAndroidConfig(String.valueOf(ePaperId));
        }
    }

    private boolean checkPrequisites() {
        // Sends the current online state and the lower-cased network type to ConnectionReceiver
        // before AutoDownloadHelper evaluates them, so both work from fresh values.
        ConnectionReceiver.deliverNetworkInfo(NetworkHandler.isOnline(context), StringUtilities.convertAllLettersLower(NetworkHandler.getNetWorkType(context)));

        AutoDownloadHelper autoDownloadHelper = new AutoDownloadHelper();

        return autoDownloadHelper.isOnline(context) && autoDownloadHelper.isNetWorkTypeOk();
    }

    /**
     * The id -1 serves as the sentinel for "no specific edition", which selects the fallback URL
     * in the overload below.
     */
    private void notifyUser(Context context, String message, String title) {
        notifyUser(context, message, title, -1);
    }

    private void notifyUser(Context context, String message, String title, int ePaperId) {
        // Without a context no notification can be built, so the failure is only logged.
        if (context == null) {
            Logger.getLogger(Downloader.class).panic("Konnte den User nicht benachrichtigen, das context -> " + context);
        } else {

            Intent notificationIntent;

            notificationIntent = new Intent(context, StartUpActivity.class);
            Bundle extras = new Bundle();

            // A generic notification opens the offline cache URL from the config; an
            // edition-specific one carries the id as a string.
            if (ePaperId == -1) {
                String alternativeUrl = FcmsProperties.getInstance().getString("offlineCache.urls.epaper");
                extras.putString("alternativeUrl", alternativeUrl);
            } else {
                extras.putString("ePaperId", String.valueOf(ePaperId));
            }
            extras.putString("type", type); // epaperDownload or epaperUpdate
            notificationIntent.putExtras(extras);
            notificationIntent.setAction(Long.toString(System.currentTimeMillis())); // the use of the current time makes the intent distinctive for extra fetching
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // All notifications share request code 0. Intent matching compares the action but not
            // the extras, so the unique action stops one notification from reusing another's
            // PendingIntent and its old extras.
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            SystemInterface.generateNotifiaction(context, intent, title, message, message, sound);
        }
    }

    /**
     * The page count comes from getPageListIndex, and pages 1 to that count are rendered. Each
     * page's height and width strings are looked up by page number and parsed to float. Each page
     * starts its own render thread, with a 10-second pause between starts, so 24 pages take about
     * 240 seconds. An interruption is only printed and the loop continues.
     */
    public void startRendering(Epaper epaper) {
        getLogger().debug("startRendering");
        float pdfHeight;
        float pdfWidth;

        int pageCount = epaper.getEpaperData().getPageListIndex();

        for (int pageNumber = 1; pageNumber <= pageCount; pageNumber++) {
            pdfHeight = Float.valueOf(epaper.getEpaperData().getPdfHeight().get(pageNumber)).floatValue();
            pdfWidth =  Float.valueOf(epaper.getEpaperData().getPdfWidth().get(pageNumber)).floatValue();

            renderPDf(pdfHeight, pdfWidth, pageNumber);

            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new thread per call and returns at once. Paths are formed as directory plus page
     * number, so page 3 reads ".../3.pdf" and writes to the thumbnail directory's "3.jpg". The
     * media box is given as (width, height), and the RenderTask runs synchronously on that thread.
     */
    public void renderPDf(final float pdfHeight, final float pdfWidth, final int pageNumber) {

        new Thread(new Runnable() {


            @Override
            public void run() {

                String pathToPreview = new EpaperDirFactory().getEpaperThumbnailDir(ePaperId) + pageNumber + ".jpg";
                BitmapHolder h = new BitmapHolder(pathToPreview);
                h.setPage(1);

                PointF pdfMediaBox = new PointF(pdfWidth, pdfHeight);


                String pathToPdf = new EpaperDirFactory().getEpaperPdfDir(ePaperId) + pageNumber + ".pdf";
                PageDescriptor descriptor = new PageDescriptor(pathToPdf, 0, h, pdfMediaBox);

                // needed to set correct sizes
                MuPDFSettings.getInstance().setDisplayMetrics();
                RenderTask renderTask = new RenderTask(ApplicationWrapper.get(), descriptor.getUri(), pageNumber, ePaperId, null, null, descriptor);
                renderTask.run();


            }
        }).start();



    }

    /**
     * Affects only notifications posted after the call.
     */
    public void setSound(boolean sound) {
        this.sound = sound;
    }
}
