/*
 * Holds process-wide rendering limits for the reader in a lazily created singleton, derived from
 * the system display metrics, the VM heap limit and the current page size. Callers run
 * setDisplayMetrics first, which captures the screen and sets the background memory budget. They
 * then run setCurrentPageSize, which turns the page width into a max zoom and the budget into a
 * max quality. Until both have run, fixed defaults apply. getBackgroundSize scales the screen's
 * longer side by a quality to size a page bitmap, capped at twice MAX_BITMAP_SIZE.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.utility.device.Density;

public class MuPDFSettings {
    
    public static final float BYTES_IN_MB = 1024f * 1024f;
    public static final int MAX_BITMAP_SIZE = 2040;
    private static final float BG_MEMORY_ALLOWENCE = 0.16f;
    /** divisor used to derive the max zoom from page width, screen width and dpi */
    private static final float MAGIC_ZOOM_FACTOR = 55.965f;
    private static final float OFF_SCREEN_MARGIN = 300f;
    private static final float SCROLL_RENDERING_DISTANCE = 300;
    
    private static MuPDFSettings instance = null;
    
    private DisplayMetrics displayMetrics = null;
    private float densityFactor = 1f;
    private float maxZoom = 2.5f;
    private float memoryFactor = 1f;
    /**
     * Background memory budget in MB; this default holds until setDisplayMetrics replaces it with
     * 16% of the heap limit.
     */
    private float maxBGMem = 10.24f;
    private float maxQuality = 5.0f;
    
    /** forced multiplier applied to the max zoom */
    private float forcedMaxZoomMultiplier = 1.0f;
    
    public static MuPDFSettings getInstance(){
        if(instance == null){
            instance = new MuPDFSettings();
        }
        return instance;
    }
    
    public void setDisplayMetrics(){
        displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Must run before setCurrentPageSize, which reads both displayMetrics and this budget.
        this.maxBGMem = getMaxMemory() * BG_MEMORY_ALLOWENCE;
    }

    public void setCurrentPageSize(PointF pageSize){

        if(pageSize == null)
            Logger.getLogger(MuPDFSettings.class).error("Fehler in setCurrentPageSize: pageSize -> " + pageSize);//lint !e424 
        if(displayMetrics != null && pageSize != null){
            // Example: a 595-unit wide page on a 1080 px wide, 480 dpi screen gives 595 / 1080 *
            // 480 / 55.965, about 4.73.
            this.maxZoom = ((pageSize.x / (float) displayMetrics.widthPixels) * displayMetrics.densityDpi)/MAGIC_ZOOM_FACTOR;
            this.densityFactor = 160/(float) displayMetrics.densityDpi;
            this.memoryFactor = ((float) displayMetrics.widthPixels * displayMetrics.heightPixels * 2) / BYTES_IN_MB;
            // The memory factor is the MB needed for two bytes per screen pixel; 1080 x 1920 gives
            // about 3.96. The bitmap limits use integer division, so 4080 / 1080 = 3 and 4080 /
            // 1920 = 2, and the quality becomes 2 unless the square root of budget over factor is
            // smaller.
            this.maxQuality = Math.min((float) Math.sqrt(maxBGMem/memoryFactor), Math.min(MAX_BITMAP_SIZE * 2 / displayMetrics.widthPixels, MAX_BITMAP_SIZE * 2 / displayMetrics.heightPixels));
        }else{
            this.maxZoom = 2.5f;
            this.densityFactor = 1f;
            this.memoryFactor = 1f;
            this.maxQuality = 5.0f;
        }

        // This clamp applies after both branches, so the fallback of 5.0 also ends as 2.5.
        if(maxQuality > 2.5f) maxQuality=2.5f;

    }

    public float getMaxZoom(){
        return this.maxZoom * this.forcedMaxZoomMultiplier;
    }

    /**
     * set an additional multiplier that is applied to the max zoom level.
     * @param factor a factor in the range (0...1) will lower the max zoom level
     */
    public void setAdditionalZoomMultiplier(float factor){
        // Applied only when getMaxZoom reads the value, so it stays in force after
        // setCurrentPageSize recomputes maxZoom.
        forcedMaxZoomMultiplier = factor;
    }

    public Point getBackgroundSize(float quality, PageDescriptor des){
        Point size = null;
        if(displayMetrics != null && des != null && des.getPageSizeF() != null){
            // Using the longer side gives the same width in portrait and landscape; the height
            // then follows the page's own aspect ratio.
            float artPixelWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            PointF pSize = des.getPageSizeF();
            float artPixelHeight =  artPixelWidth * (pSize.y/pSize.x);
            int preferredWidth = 0;
            int preferredHeight = 0;
            preferredWidth = (int) (artPixelWidth * quality);
            preferredHeight = (int) (artPixelHeight * quality);

            // Example: screen 1080 x 1920, page 595 x 842, quality 2 gives 3840 x 5434; the
            // multiplier 4080 / 5434 shrinks this to about 2883 x 4080 while keeping the ratio.
            if(preferredWidth > MAX_BITMAP_SIZE * 2 || preferredHeight > MAX_BITMAP_SIZE * 2){
                float multiplier = (MAX_BITMAP_SIZE * 2f) / Math.max(preferredWidth, preferredHeight);
                preferredWidth = (int) (preferredWidth * multiplier);
                preferredHeight = (int) (preferredHeight * multiplier);
            }
            size = new Point(preferredWidth, preferredHeight);
        } else{
            Logger.getLogger(MuPDFSettings.class).error("Fehler in getBackgroundSize: displayMetrics -> " + displayMetrics + ", PageDescriptor -> " + des);//lint !e424
        }
        
        // Null when the display metrics, the descriptor or its float size is missing, so callers
        // must check.
        return size;
    }

    public int getScrollRenderingDistance(){
        return (int) (SCROLL_RENDERING_DISTANCE);
    }

    public float getMaxMemory(){
        // Heap limit of the VM in MB, read afresh on each call.
        return Runtime.getRuntime().maxMemory() / BYTES_IN_MB;
    }
    
    public float getRenderQuality() {
        // Only a device reported as mdpi gets 1.2; every other density string gets 0.7.
        return (Density.getInstance().getDensityOfDevice().equals("mdpi") ? 1.2f : 0.7f );
    }

}
