package de.pelsavia.framework.module.gallery.utils;

/**
 * Ein Bild der Galerie: seine Daten (Bild, Text, Autor) und seine Stellung in der Serie.
 */
public class GalleryContainer {
    private ContainerData containerData = null;
    private ContainerInfo containerInfo = null;

    public ContainerData getContainerData() {
        return containerData;
    }

    public void setContainerData(ContainerData containerData) {
        this.containerData = containerData;
    }

    public ContainerInfo getContainerInfo() {
        return containerInfo;
    }

    public void setContainerInfo(ContainerInfo containerInfo) {
        this.containerInfo = containerInfo;
    }
}
