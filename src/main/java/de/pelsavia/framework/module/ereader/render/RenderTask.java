/*
 * Renders one PDF page to a JPEG in the e-paper cache, or a zoomed patch of a page once
 * setZoomPatch(true) has been called. run skips pages whose cached image already exists and asks
 * ZoomQueue whether a zoom patch should still be drawn. It then renders through a fresh MuPDFCore,
 * saves the bitmap and hands the path to the ICallable. Every path through run ends in finish,
 * which lets the owning queue drop the task and start the next one. setDimensions and setZoomPatch
 * have to be called before the task runs.
 */
package de.pelsavia.framework.module.ereader.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.ereader.data.EpaperDirFactory;
import de.pelsavia.framework.module.ereader.nativeApi.MuPDFCore;
import de.pelsavia.framework.module.ereader.nativeApi.MuPDFSettings;
import de.pelsavia.framework.module.ereader.nativeApi.PageDescriptor;

import java.io.File;
import java.io.FileOutputStream;

public class RenderTask implements Runnable
{
    private String pathToPdf;
    private Context context;
    private ICallable callable;
    private IRenderCallback renderCallback;
    private Integer pageNumber;
    private Integer epaperId;
    private PageDescriptor des;
    private int xPatch = 0;
    private int yPatch = 0;
    private int widthPatch = 0;
    private int heightPatch = 0;
    private int widthPage = 0;
    private int heightPage = 0;
    private boolean isZoomPatch = false;

    public RenderTask(Context context, String pathToPdf, Integer pageNumber, Integer epaperId, ICallable callable, IRenderCallback renderCallback, PageDescriptor des)
    {
        this.context = context;
        this.pathToPdf = pathToPdf;
        this.pageNumber = pageNumber;
        this.epaperId = epaperId;
        this.callable = callable;
        this.renderCallback = renderCallback;
        this.des = des;
    }

    @Override
    public void run()
    {
        Logger.getLogger(RenderTask.class).debug("Begrinne Seite " + pageNumber + " zu rendern.");
        String imagePath;
        // For an already cached page the callable is not called; only the render callback hears of
        // it.
        if (exists())
        {
            Logger.getLogger(RenderTask.class).debug("Das File war bereits gerendert.");
            finish();
        }
        else if (doRendering())
        {
            // render returns null when the core cannot be opened; the task then ends without
            // calling the callable.
            Bitmap fullBackground = render();
            if (fullBackground == null)
            {
                Logger.getLogger(RenderTask.class).error("Fehler beim Rendern der Seite " + pageNumber);
                finish();
            }
            else
            {
                if (!isZoomPatch)
                {
                    // The final path is stored on the page descriptor before saving, so it is set
                    // even if save fails.
                    des.getPreviewImage().setPathToFinalBitmap(new EpaperDirFactory().getEpaperCacheDir(epaperId) + pageNumber + ".jpg");
                    imagePath = save(fullBackground, new File(des.getPreviewImage().getPathTofinalBitmap()));
                }
                else
                {
                    // All zoom patches of one e-paper share patch.jpg, so each saved patch
                    // overwrites the last one.
                    imagePath = save(fullBackground, new File(new EpaperDirFactory().getEpaperCacheDir(epaperId.intValue()) + "patch.jpg"));
                }

                // The bitmap is recycled right after saving, so the callable gets only the file
                // path, which is null if saving failed.
                fullBackground.recycle();
                if (callable != null)
                {
                    callable.run(pageNumber, imagePath, this);
                }
                Logger.getLogger(RenderTask.class).debug("Rendering Seite " + pageNumber + " beendet.");
                finish();
            }
        }
        else
        {
            Logger.getLogger(RenderTask.class).debug("Kein Rendervorgang beginnen.");
            finish();
        }
    }

    /**
     * The task leaves the queue's running list before finished is called, so CacheQueue.go finds a
     * free slot.
     */
    private void finish()
    {
        if (renderCallback != null)
        {
            if (renderCallback instanceof RenderQueue)
            {
                ((RenderQueue) renderCallback).remove(this);
            }
            renderCallback.finished(this);
        }
        finishThread();
    }

    private void finishThread()
    {
        try
        {
            // Sets the interrupt flag on this render thread, which ends once run returns.
            Thread.currentThread().interrupt();
        }
        catch (Exception e)
        {
            Logger.getLogger(RenderTask.class).error(e);
        }
    }

    private boolean exists()
    {
        if (isZoomPatch)
        {
            return false;
        }
        else
        {
            File image;
            try
            {
                image = new File(new EpaperDirFactory().getEpaperCacheDir(epaperId.intValue()), pageNumber + ".jpg");
            }
            catch (NullPointerException ex)
            {
                Logger.getLogger(RenderTask.class).error("Fehler beim Pr\u00fcfen, ob es die File mit folgendem Pfad gibt: " + new EpaperDirFactory().getEpaperCacheDir(epaperId.intValue()) + pageNumber + ".jpg");
                return false;
            }
            // Both length checks come down to the file being non-empty; a zero-byte file counts as
            // missing and is rendered again.
            return image.exists() && !(image.length() == 0 || image.length() <= 0);
        }
    }

    private Bitmap render()
    {
        float backgroundQuality = MuPDFSettings.getInstance().getRenderQuality();
        // Full pages use the bitmap size MuPDFSettings gives for its render quality; patches use
        // the values passed to setDimensions.
        Point sizeBitmap = MuPDFSettings.getInstance().getBackgroundSize(backgroundQuality, des);
        Bitmap fullBackground;
        if (!isZoomPatch)
        {
            fullBackground = render(sizeBitmap.x, sizeBitmap.y, 0, 0, sizeBitmap.x, sizeBitmap.y);
        }
        else
        {
            fullBackground = render(widthPage, heightPage, xPatch, yPatch, widthPatch, heightPatch);
        }

        return fullBackground;
    }

    /**
     * pageW and pageH scale the whole page, and the patch rectangle picks the part drawn into a
     * patchW by patchH ARGB_8888 bitmap. Example: page 2000x3000 with patch 500,800,600,400 draws
     * that 600x400 region. A new core is opened for each call and destroyed in finally, even when
     * drawing throws.
     */
    public Bitmap render(int pageW, int pageH, int patchX, int patchY, int patchW, int patchH)
    {

        MuPDFCore mCore;
        try
        {
            mCore = new MuPDFCore(context, pathToPdf);
        }
        catch (Exception e)
        {
            Logger.getLogger(RenderTask.class).error(e);
            return null;
        }

        Bitmap fullBackground;
        try
        {
            fullBackground = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
            MuPDFCore.Cookie cookie = mCore.new Cookie();
            mCore.drawPage(fullBackground, pageW, pageH, patchX, patchY, patchW, patchH, cookie);
        }
        finally
        {
            mCore.onDestroy();
        }
        return fullBackground;
    }

    private String save(Bitmap fullBackground, File file)
    {
        String absolutePath = null;
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            // Writes JPEG at quality 90; the path stays null when opening or writing the file
            // throws.
            fullBackground.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            absolutePath = file.getAbsolutePath();
        }
        catch (Exception e)
        {
            Logger.getLogger(RenderTask.class).error(e);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Throwable t)
                {
                    Logger.getLogger(RenderTask.class).error(t);
                }
            }
        }
        return absolutePath;
    }

    /**
     * Each zoom task lowers the pending count once, and only a task that finds it at 1 or lower
     * renders. Example: three quick pushes make size 3; run in that order, the first two see 3 and
     * 2 and skip, and the third sees 1 and renders.
     */
    private boolean doRendering()
    {
        boolean doRendering = true;
        if (isZoomPatch)
        {
            if (isZoomPatch && ZoomQueue.getInstance().getSize() <= 1)
            {
                ZoomQueue.getInstance().decrease();
            }
            else
            {
                doRendering = false;
                ZoomQueue.getInstance().decrease();
            }
        }
        return doRendering;
    }

    public void setDimensions(int widthPage, int heightPage, int xPatch, int yPatch, int widthPatch, int heightPatch)
    {
        this.widthPage = widthPage;
        this.heightPage = heightPage;
        this.xPatch = xPatch;
        this.yPatch = yPatch;
        this.widthPatch = widthPatch;
        this.heightPatch = heightPatch;
    }

    public void setZoomPatch(boolean zoomPatch)
    {
        isZoomPatch = zoomPatch;
    }
}
