package de.pelsavia.framework.module.gallery.utils;

/**
 * Angaben zur ganzen Galerie, wie sie der Server meldet. count ist 0, bis die erste Antwort da ist.
 * Die Setter ignorieren null und geben this zurück, damit Aufrufe verkettet werden können.
 */
public class GalleryInfo {
    private int count;
    private int showCount;
    private String type = "";
    private String name = "";

    public int getCount() {
        return count;
    }

    public GalleryInfo setCount(Integer count) {
        if (count != null) {
            this.count = count;
        }
        return this;
    }

    public GalleryInfo setShowCount(Integer showCount) {
        if (showCount != null) {
            this.showCount = showCount;
        }
        return this;
    }

    public GalleryInfo setType(String type) {
        if (type != null) {
            this.type = type;
        }
        return this;
    }

    public GalleryInfo setName(String name) {
        if (name != null) {
            this.name = name;
        }
        return this;
    }

    /**
     * Der höchste 0-basierte Index der Serie, also count - 1.
     */
    public int getMaxIndex() {
        return count - 1;
    }
}
