/*
 * Downloads the missing page PDFs of an ePaper in a background Runnable, reporting progress
 * through the controller's Loader and a notification. run starts only when checkPdfs reports
 * missing files. It fetches pages in the order from getPdfIds and tells the flip controller about
 * each page that arrives. It then checks checkPdfs again before saving the path, generating the
 * preview, checking expiry, loading brochures and subscribing to updates. Another thread may call
 * stop, which sets a volatile flag; run checks that flag between steps and returns at once when it
 * is set.
 */
package de.pelsavia.framework.module.ereader.data;

import android.app.Activity;
import android.app.PendingIntent;

import de.pelsavia.framework.module.brochure.BrochureDownloader;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.ereader.ui.EreaderFlipController;
import de.pelsavia.framework.module.ereader.ui.Loader;
import de.pelsavia.framework.module.push.autodownload.Downloader;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ExpireHandler;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;
import de.pelsavia.webapp.fnp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

public class PdfDownloadTask extends BasicClass implements Runnable {

    private int current = 0;
    private int last = 0;
    private TreeMap<Integer, String> pdfUrls = null;
    private String pathOfPdf = "";
    private int idOfNotification = 0;
    private EreaderFlipController controller = null;
    /**
     * stop() only sets this flag, so a page request already under way finishes before run notices
     * it and returns.
     */
    private volatile boolean stop = false;

    public PdfDownloadTask(EreaderFlipController controller, String pathOfPdf,
                           int current, int last) {
        this.controller = controller;
        this.pdfUrls = controller
                .getEcontroller().getEpaper().getEpaperData().getPdfUrl();
        this.pathOfPdf = pathOfPdf;
        this.current = current;
        this.last = last;
        this.idOfNotification = controller.getEcontroller()
                .getEpaper().getId();
    }

    private void makeProgressNotification(int toDo, int target) {
        Activity act = controller.getActivity();
        PendingIntent resumeIntent = SystemInterface
                .getPendingIntentToResumeToActivity(act,
                        EreaderActivity.class);
        SystemInterface.generateNotifiaction(act, idOfNotification,
                resumeIntent,
                "Lade Daten für "
                        + this.controller.getEcontroller()
                        .getEpaper().getEpaperData().getEdition(),
                "Download-Prozess läuft",
                R.drawable.ic_action_download, toDo, target);
    }

    @Override
    public void run() {
        if (controller.getEcontroller().checkPdfs() == false) {
            // Shows a notification with 0 of 0 before any page progress is known.
            this.makeProgressNotification(0, 0);
            controller.getLoader().init(controller.getActivity(), idOfNotification);
            controller.getLoader().showLoader(Loader.OpenType.DOWNLOAD);
            File dir = new File(pathOfPdf);
            // The return value is ignored, so a folder that already exists is fine.
            dir.mkdirs();
            ArrayList<Integer> pdfIds = this.getPdfIds(this.current,
                    this.last);
            for (int id : pdfIds) {
                if (stop) {
                    return;
                }
                // Progress counts the files already in the folder, not loop iterations, so pages
                // from earlier runs count too. With 4 files and 10 URLs this publishes 4 of 11.
                int current = FileSystemHelper.getInstance().getFileNumberInDir(
                        this.pathOfPdf);
                int target = this.pdfUrls.size();
                this.publishProgress(current, target + 1);
                File pdfFile = new File(dir, String.valueOf(id) + ".pdf");
                // Pages already on disk are skipped without a request and without a
                // pdfIsDownloaded call.
                if (pdfFile.exists() == false) {
                    try {
                        if (stop) {
                            return;
                        }
                        // The page id is the key into pdfUrls. A failed page is logged and the
                        // loop goes on, and the second checkPdfs below finds the gap.
                        pdfFile = new HttpRequest().getFile(
                                this.pdfUrls.get(id), dir.getAbsolutePath(),
                                String.valueOf(id) + ".pdf", null, null);
                        if (stop) {
                            return;
                        }
                        if(pdfFile != null) {
                            this.notifyEreaderController(String.valueOf(id), controller);
                        }
                    } catch (Exception e) {
                        this.getLogger().error(e);
                    }
                }
            }
            // A stop inside the loop returns before this point, so the notification and loader are
            // removed here only when the loop finished.
            SystemInterface.cancelNotification(controller.getActivity(),
                    idOfNotification);
            controller.getLoader().hideLoader();
            if (stop) {
                return;
            }
            // When pages are still missing, run only logs, and none of the follow-up steps run.
            if (controller.getEcontroller().checkPdfs() == false) {
                this.getLogger().error("Es fehlen noch PDFs");
            } else {
                if (stop) {
                    return;
                }

                SharedPrefsController
                        .getInstance()
                        .writeEpaperPath(
                                controller.getEcontroller().getEpaper()
                                        .getId(),
                                new EpaperDirFactory().getEpaperBasePath(controller
                                        .getEcontroller().getEpaper().getId()));
                if (stop) {
                    return;
                }
                // Takes entry 1 of the thumbnail URLs. PreviewGenerator shows the loader again and
                // continues on its own thread.
                new PreviewGenerator().generate(controller
                        .getEcontroller().getEpaper().getEpaperData()
                        .getThumbUrl().get(1), new EpaperDirFactory().getPreviewImage(controller
                        .getEcontroller().getEpaper().getId()), controller.getEcontroller().getEpaper().getId(),controller.getLoader());
                if(stop) {
                	return;
                }
                ExpireHandler.getInstance().checkSavedEpapers();
                if(stop) {
                	return;
                }
                new BrochureDownloader().load(
                        this.controller.getContext(),
                        this.controller.getBrochures(), controller);

                new Downloader(controller.getContext(), controller
                        .getEcontroller().getEpaper().getId(),
                        "epaperDownload")
                        .subscribeEpaperUpdate();
            }
        }
    }

    private void notifyEreaderController(String page,
                                         EreaderFlipController controller) {
        if (controller != null) {
            controller.pdfIsDownloaded(page);
        }

    }

    private void publishProgress(int toDo, int target) {
        float perc = (float) toDo / target;
        perc = perc * 100;
        this.controller.getLoader().setTextOfPercentView((int) perc);
        this.makeProgressNotification(toDo, target);
    }

    /**
     * Returns current to last, then wraps to 1 up to current - 1: current 3 and last 5 give [3, 4,
     * 5, 1, 2]. When current > last, only the pages below current are listed: current 6 and last 4
     * give [1, 2, 3, 4, 5].
     */
    private ArrayList<Integer> getPdfIds(int current, int last) {
        // Orientieren sich am Ersten Element = 1
        ArrayList<Integer> ids = new ArrayList<Integer>();
        if (current <= last) {
            for (int i = current; i <= last; i++) {
                ids.add(i);
            }
        }
        if (current > 1) {
            for (int i = 1; i < current; i++) {
                ids.add(i);
            }
        }
        return ids;
    }

    /**
     * Meant to be called from another thread; the volatile field makes the change visible to run.
     */
    public void stop() {
        stop = true;
    }

}
