package de.pelsavia.framework.module.gallery.utils;

/**
 * Stellung eines Bildes in der Serie: index ist 0-basiert, showIndex die angezeigte Nummer.
 * Die Setter ignorieren null und geben this zurück, damit Aufrufe verkettet werden können.
 */
public class ContainerInfo {
    private String type = "";
    private int index;
    private int showIndex;

    public ContainerInfo setType(String type) {
        if (type != null) {
            this.type = type;
        }
        return this;
    }

    public int getIndex() {
        return index;
    }

    public ContainerInfo setIndex(Integer index) {
        if (index != null) {
            this.index = index;
        }
        return this;
    }

    public int getShowIndex() {
        return showIndex;
    }

    public ContainerInfo setShowIndex(Integer showIndex) {
        if (showIndex != null) {
            this.showIndex = showIndex;
        }
        return this;
    }
}
