/*
 * Maps an incoming gallery type to a module name and a fetch method. "articlepictures" gives
 * article/fetchPictureSeries, "gallery" gives picture_gallery/fetchSeries, and any other value or
 * null gives empty strings.
 */
package de.pelsavia.framework.module.gallery.utils;

public class GalleryType {
    private String type = "";

    public GalleryType(String type) {
        if (type != null) {
            this.type = "articlepictures".equals(type) ? "article" : "gallery".equals(type) ? "picture_gallery" : "";
        }
    }

    public String getModule() {
        return this.type;
    }

    public String getMethod() {
        return "picture_gallery".equals(this.type) ? "fetchSeries" : ("article".equals(this.type) ? "fetchPictureSeries" : "");
    }
}
