/*
 * Holds the values a gallery is opened with. Each setter returns the same instance, so all values
 * can be set in one chained expression, and any field that is never set stays null.
 */
package de.pelsavia.framework.module.gallery.presenter;

import de.pelsavia.framework.module.gallery.utils.GalleryType;

/**
 * Startdaten der Galerie aus der fcmsapp-URL: Typ, Galerie-Id und Id des ersten Bildes.
 */
public class GalleryStartingData {
    private GalleryType galleryType = null;
    private String galleryId = null;
    private String initPictureId = null;

    public GalleryType getGalleryType() {
        return galleryType;
    }

    public GalleryStartingData setGalleryType(GalleryType galleryType) {
        this.galleryType = galleryType;
        return this;
    }

    public String getGalleryId() {
        return galleryId;
    }

    public GalleryStartingData setGalleryId(String galleryId) {
        this.galleryId = galleryId;
        return this;
    }

    public String getInitPictureId() {
        return initPictureId;
    }

    public GalleryStartingData setInitPictureId(String initPictureId) {
        this.initPictureId = initPictureId;
        return this;
    }

    @Override
    public String toString() {
        // The gallery type is left out. Ids that were never set print as "null", so a fresh
        // instance prints "GalleryStartingData{null/null}".
        return "GalleryStartingData{" + galleryId + "/" + initPictureId + "}";
    }
}
