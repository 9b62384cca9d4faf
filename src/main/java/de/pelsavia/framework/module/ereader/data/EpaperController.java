package de.pelsavia.framework.module.ereader.data;

import android.content.Context;

import de.pelsavia.framework.core.ApplicationWrapper;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;
import de.pelsavia.framework.module.ereader.render.CacheQueue;
import de.pelsavia.framework.module.ereader.render.RenderTask;
import de.pelsavia.framework.module.ereader.ui.EreaderFlipController;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Basic Class to control the download and rendering of the EPaperEntries
 * 
 */
public class EpaperController extends BasicClass {

    private Epaper ePaper = null;
    private Context context = null;
    private int mCurrent = 0;

    private Map<Thread, PdfDownloadTask> downloads = new HashMap<Thread, PdfDownloadTask>();

    /**
     * Instantiates a new e paper controller.
     */
    @SuppressWarnings("unused")
    private EpaperController() {

    }

    /**
     * Instantiates a new epaper controller.
     * 
     * @param ePaper the e paper
     * @param context the context
     */
    public EpaperController(Epaper ePaper, Context context) {
        this.ePaper = ePaper;
        this.context = context;
    }

    /**
     * Downloads one page PDF to storageLocation as "<pageNumber>.pdf", so page 3 becomes "3.pdf".
     * The existence check looks only in getEpaperPdfDir, so it does not see a file saved under
     * another storageLocation. With a null URL or location nothing runs and the callback is never
     * called.
     */
    public void storeCurrentPdf(final String pdfUrl, final String storageLocation, final int pageNumber,
            final ICallback callback) {
        // Prüfen ob die PDF bereits existiert, bevor der Download gestartet
        // wird
        if (isPdf(pageNumber)) {
            // When the PDF is already on disk the callback runs synchronously on the caller's
            // thread. Otherwise it runs on the download thread, and only after a download that
            // threw nothing.
            if (callback != null)
                callback.notify(new Object[] { null });
            getLogger().debug("Das PDF mit der Nummer " + pageNumber + " war bereits vorhanden.");
        } else {

            // Damit der Thread, der eine Callback-Methode aufruft, nicht der
            // interaktive Thread ist,
            // stellen wir sicher, dass wir im Hintergrund herunterladen

            if (pdfUrl != null && storageLocation != null) {
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            new HttpRequest().getFile(pdfUrl, storageLocation, String.valueOf(pageNumber) + ".pdf",
                                    null, null);
                            if (callback != null)
                                callback.notify(new Object[] { null });
                        } catch (Exception e) {
                            // A failed download is only logged and the callback is not called.
                            getLogger().error(e);
                        }

                    }
                });
                thread.start();
            } else {
                getLogger().panic(
                        "Fehler beim Download: urlList -> " + pdfUrl + " storageLocation -> " + storageLocation);
            }
        }

    }

    /**
     * Method should download all files on internet connection. The current
     * visible pdf will be passed as an argument. It will be used to assure that
     * the current pdf will be downloaded first. An object of
     * {@link EreaderFlipController}} is also needed to tell the pdf-downloader
     * to be stopped or restarted on connection loss. <br>
     * If the controller is null/broken, the function will exit immediately.
     * After checking, we check if all pdfs already exist. At that point we exit
     * again. Otherwise we start downloading the remaining pdfs using
     * PdfDownloadTask and a downloader thread. <br>
     * 
     * 
     * @param controller
     * @param pdfDir
     * @param current
     * @param last
     */
    public void getOtherPdfs(final EreaderFlipController controller, final String pdfDir, int current, int last) {
        getLogger().debug("getOtherPdfs(" + current + ", " + last + ")");

        if (controller == null) {
            getLogger().panic("Konnte keinen Download der anderen PDFs anstoßen, da controller -> " + controller);
            return;
        }
        // Each call that gets past these checks starts another task and registers it. Repeated
        // calls can therefore run several downloads at once until stopPdfDownloader.
        if (checkPdfs()) {
            getLogger().debug("Es waren alle PDFs bereits vorhanden.");
            return;
        } else {
            PdfDownloadTask task = new PdfDownloadTask(controller, pdfDir, current, last);
            Thread getPdfs = new Thread(task);
            getPdfs.start();
            // Mapping up
            downloads.put(getPdfs, task);
        }
    }

    /**
     * True when files 1..N all exist, where N is the count of page keys, which assumes the keys
     * run from 1 without gaps. With zero pages it returns true.
     */
    public boolean checkPdfs() {
        for (int i = 1; i <= getEpaper().getEpaperData().getPageListIndex(); i++) {
            File file = new EpaperDirFactory().getEpaperPdf(getEpaper().getId(), i);
            if (!file.exists())
                return false;
        }
        return true;
    }

    private boolean isPdf(int number) {
        File ePaperFile = new EpaperDirFactory().getEpaperPdf(ePaper.getId(), number);
        return ePaperFile.exists();
    }

    /**
     * Queues a RenderTask for each page whose cached JPG is missing. Only file existence is
     * checked, so a second call queues again a page that was queued but not yet written.
     * descriptorMap must be non-null whenever any page lacks its JPG, and a page absent from it
     * gets a null descriptor.
     */
    public void startRendering(Map<Integer, PageDescriptor> descriptorMap) {
        for (int i = 1; i <= getEpaper().getEpaperData().getPageListIndex(); i++) {
            // check if the JPGs already exist in the cache directory, if so do not queue up, if not, render
            File renderedJpg = new File(new EpaperDirFactory().getEpaperCacheDir(getEpaper().getId()) + i + ".jpg");
            if (!renderedJpg.exists()) {
                String pdfName = new EpaperDirFactory().getEpaperPdfDir(getEpaper().getId()) + i + ".pdf";
                CacheQueue.getInstance().add(
                        new RenderTask(ApplicationWrapper.get(), pdfName, i, getEpaper()
                                .getId(), null, CacheQueue.getInstance(), descriptorMap.get(i)));
            }
        }

    }

    public boolean isRendered(int number) {
        File ePaperFile = new EpaperDirFactory().getEpaperCacheFile(getEpaper().getId(), number);
        return ePaperFile.exists();
    }

    /**
     * Stops the PDF downloader
     */
    public void stopPdfDownloader() {
        getLogger().debug("stopPdfDownloader");
        if (downloads == null) {
            getLogger().error("Konnte PDF-Downloader nicht stoppen");
        } else {
            try {
                Iterator it = downloads.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry item = (Map.Entry) it.next();
                    Thread t = (Thread) item.getKey();
                    PdfDownloadTask task = (PdfDownloadTask) item.getValue();

                    task.stop();
                    t.interrupt();
                }

                // Clearing after the loop lets a later getOtherPdfs start fresh. If stopping one
                // entry throws, the loop ends, clear is skipped and the remaining entries stay
                // registered.
                downloads.clear();
            } catch (Exception e) {
                getLogger().error(e);
            }
        }

    }

    /**
     * @return the mcurrent
     */
    public int getMcurrent() {
        return mCurrent;
    }

    /**
     * @param mcurrent the mcurrent to set
     */
    public void setMcurrent(int mcurrent) {
        this.mCurrent = mcurrent;
    }

    /**
     * @return the ePaper
     */
    public Epaper getEpaper() {
        return ePaper;
    }

    public Context getContext() {
        return context;
    }

}
