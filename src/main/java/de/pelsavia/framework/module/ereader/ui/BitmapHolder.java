package de.pelsavia.framework.module.ereader.ui;

/**
 * Hält die Bildpfade einer Seite: das Vorschaubild (Thumbnail) und das fertig gerenderte Bild im Cache.
 * Die Felder sind volatile, da Render-Threads schreiben und der UI-Thread liest.
 */
public class BitmapHolder {
    private volatile String previewBitmap;
    private volatile String pathToFinalBitmap;
    private volatile int page;

    public BitmapHolder(String previewBitmap) {
        this.previewBitmap = previewBitmap;
    }

    public String getPreviewBitmap() {
        return previewBitmap;
    }

    public String getPathTofinalBitmap() {
        return pathToFinalBitmap;
    }

    public void setPathToFinalBitmap(String pathToFinalBitmap) {
        this.pathToFinalBitmap = pathToFinalBitmap;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
