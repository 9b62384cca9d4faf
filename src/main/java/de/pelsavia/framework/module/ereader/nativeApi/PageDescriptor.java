/*
 * Describes one page of a document: its URI, page index, an optional preview bitmap holder and its
 * size, kept in both integer and float form. Each size setter fills the other form only while that
 * form is still null, so the first size given seeds both.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import android.graphics.Point;
import android.graphics.PointF;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.ereader.ui.BitmapHolder;

public class PageDescriptor{

    private String uri;
    private int page;
    /**
     * Volatile so that a write on one thread is visible to readers on other threads.
     */
    private volatile BitmapHolder previewImage;
    private volatile Point pageSize;
    private volatile PointF pageSizeF;

    public PageDescriptor(String uri, int page, BitmapHolder previewImage, Point pageSize){
        this.uri = uri;
        this.page = page;
        this.previewImage = previewImage;
        this.setPageSize(pageSize);
    }

    public PageDescriptor(String uri, int page, BitmapHolder previewImage, PointF pageSize){
        this.uri = uri;
        this.page = page;
        this.previewImage = previewImage;
        this.setPageSizeF(pageSize);

    }

    /**
     * On a fresh object pageSizeF is null, so setPageSize first derives it from the integer size,
     * and setPageSizeF then overwrites it with the source's float size. The preview holder and
     * size objects are shared with the source, not duplicated.
     */
    public PageDescriptor(PageDescriptor descriptor){
        this.setUri(descriptor.getUri());
        this.setPage(descriptor.getPage());
        this.setPreviewImage(descriptor.getPreviewImage());
        this.setPageSize(descriptor.getPageSize());
        this.setPageSizeF(descriptor.getPageSizeF());
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public BitmapHolder getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(BitmapHolder previewImage) {
        this.previewImage = previewImage;
    }

    public Point getPageSize() {
        return pageSize;
    }

    public void setPageSize(Point pageSize) {
        this.pageSize = pageSize;
        // Once pageSizeF is set, later calls here leave it unchanged, so the two forms can drift
        // apart.
        if(this.pageSizeF == null
                && pageSize != null)
            this.pageSizeF = new PointF(pageSize.x,pageSize.y);
    }

    public PointF getPageSizeF() {
        return pageSizeF;
    }

    public void setPageSizeF(PointF pageSizeF) {
        this.pageSizeF = pageSizeF;
        if(this.pageSize == null
                && pageSizeF != null)
            this.pageSize = new Point((int)pageSizeF.x,(int)pageSizeF.y);
    }

    public float getAspectRatio(){
        if(this.pageSizeF != null){
            // Width over height, so a 595 x 842 page gives about 0.707.
            return pageSizeF.x / pageSizeF.y;
        }else {
            Logger.getLogger(PageDescriptor.class).error("Fehler in getAspectRatio, Seitenverhältnis unbekannt pageSizeF -> " + pageSizeF);//lint !e424
            // Zero marks an unknown size rather than a real ratio.
            return 0;
        }

    }
}
