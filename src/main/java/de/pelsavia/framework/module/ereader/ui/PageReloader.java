/*
 * Reloads the page currently shown in the e-reader. It puts the low-quality preview image back on
 * the page view, deletes the page's cached render file and queues a fresh render of the page's PDF
 * on the shared CacheQueue. When rendering finishes, the callback releases the task from the
 * queue. Then, on the main thread, it replaces the background with the final bitmap, but only if
 * the user is still on the same page. Every input comes from the EreaderFlipController passed to
 * doReload, and that controller must first pass check.
 */
package de.pelsavia.framework.module.ereader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.pelsavia.framework.core.ApplicationWrapper;
import de.pelsavia.framework.module.ereader.data.EpaperController;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;
import de.pelsavia.framework.module.ereader.nativeApi.PageView;
import de.pelsavia.framework.module.ereader.render.CacheQueue;
import de.pelsavia.framework.module.ereader.render.IRenderCallback;
import de.pelsavia.framework.module.ereader.render.RenderTask;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BitmapUtils;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.fnp.R;

import java.io.File;

public class PageReloader extends BasicClass
{
  /**
   * Ladet die Seite neu.
   */
  public void doReload(final EreaderFlipController ereaderFlipController)
  {
    getLogger().debug("doReload");
    // If any required object is missing, nothing on screen or on disk is changed and only an error
    // is logged.
    if (!check(ereaderFlipController)) {
      getLogger().error("Konnte keinen Reload durchführen");
    } else {
      // The page number is captured now so the render callback can compare it with the page
      // current when rendering ends. For example, a render started for page 5 is not applied if
      // the user has since flipped to page 6.
      final int pageNumber = ereaderFlipController.getCurrentPage();
      Context context = ereaderFlipController.getContext();
      MainEreaderLayer mainEreaderLayer = ereaderFlipController.getMainEreaderLayer();
      EpaperController controller = ereaderFlipController.getEcontroller();
      SystemInterface.showToast(context, context.getResources().getString(R.string.reload_page_toast_message), Toast.LENGTH_SHORT);
      final PageView page = mainEreaderLayer.getCurrentPageView();
      final PageDescriptor desc = page.getPageDescriptor();
      final BitmapUtils bmpUtils = new BitmapUtils();
      // Low-Bild neu setzen, da wir den Preview Cache löschen
      Bitmap preview = bmpUtils.getBitmapFromDisk(desc.getPreviewImage().getPreviewBitmap());
      page.setBackgroundBitmap(preview, true, CacheQueue.Quality.LOW);
      // jetzt den Preview Cache löschen
      EpaperDirFactory epaperDirFactory = new EpaperDirFactory();
      // The cache file and the PDF source both come from EpaperDirFactory, keyed by epaper id and
      // page number, and the same pair identifies the page in the RenderTask pushed below.
      File previewCache = epaperDirFactory.getEpaperCacheFile(controller.getEpaper().getId(), pageNumber);
      final String previewCachePath = previewCache.getAbsolutePath();
      // deletePreview skips a null or empty path; otherwise the cache path is handed to
      // deleteFolder as is.
      deletePreview(previewCachePath);
      // Seite neu in die Renderqueue einfügen
      CacheQueue.getInstance().push(new RenderTask(
          ApplicationWrapper.get(),
          epaperDirFactory.getEpaperPdf(controller.getEpaper().getId(), pageNumber).getAbsolutePath(),
          pageNumber,
          controller.getEpaper().getId(),
          null,
          new IRenderCallback() {
            @Override
            public void started(Runnable runnable) {

            }

            @Override
            public void finished(Runnable runnable) {
              // The task leaves the queue's running list, so its slot counts as free.
              CacheQueue.getInstance().remove(runnable);
              CacheQueue.getInstance().finished(runnable);
              // Views must be changed on the main thread, so the bitmap swap is posted to the main
              // looper instead of being done inside the callback.
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                  // wenn noch aktuelle Seite
                  if (page != null && pageNumber == ereaderFlipController.getCurrentPage()) {
                    // The final bitmap is read from the path the page descriptor reports and set
                    // at NORMAL quality, replacing the LOW preview set before rendering.
                    Bitmap finalBitmap = bmpUtils.getBitmapFromDisk(desc.getPreviewImage().getPathTofinalBitmap());
                    page.setBackgroundBitmap(finalBitmap, true, CacheQueue.Quality.NORMAL);
                  }
                }
              });
            }
          }, desc));
    }
  }

  /**
   * Checkt ob alle notwendigen Objekte vorhanden sind.
   */
  private boolean check(EreaderFlipController ereaderFlipController)
  {
    // The conditions are evaluated left to right, so a null controller short-circuits before any
    // of its getters is called.
    return ereaderFlipController != null
        && ereaderFlipController.getContext() != null
        && ereaderFlipController.getCurrentPageDescriptor() != null
        && ereaderFlipController.getMainEreaderLayer() != null
        && ereaderFlipController.getEcontroller() != null
        && ereaderFlipController.getDescriptorMap() != null;
  }

  /**
   * Löscht den Preview Cache.
   */
  private void deletePreview(String previewCachePath)
  {
    if (previewCachePath != null && !previewCachePath.isEmpty()) {
      FileSystemHelper.getInstance().deleteFolder(new File(previewCachePath));
    }
  }
}
