/*
 * Contract between the gallery screen and its presenter: the view calls the presenter to load and
 * page through gallery containers, and the presenter reports back through initUi, showErrorMessage
 * and the progress dialog.
 */
package de.pelsavia.framework.module.gallery;

import de.pelsavia.framework.core.mvp.FcmsMvp;
import de.pelsavia.framework.module.gallery.utils.GalleryContainer;

public interface GalleryMvp {
    interface Presenter{
        void getFirstData();
        void setBaseData(String galleryData, String type);
        GalleryContainer getContainer(int containerId);
        void fetchNext(int containerId);
        void trackGalleryData(String extPixel, String fcmsPixel);
        int getContainerSize();
    }

    interface View extends FcmsMvp.View{
        void initUi(int pageIndex);
        void showErrorMessage(String errorMessage);
    }
}
