/*
 * Declares the view and presenter contracts of the ereader screen. The view hands out its
 * presenter, which stores a nullable initial values string and exposes the ePaper id, start page
 * and related issue list.
 */
package de.pelsavia.framework.module.ereader;

import android.support.annotation.Nullable;

import de.pelsavia.framework.core.mvp.FcmsMvp;

import java.util.List;

public interface EreaderMvp {

    interface View extends FcmsMvp.View {

        EreaderMvp.Presenter getEreaderPresenter();

    }


    interface Presenter extends FcmsMvp.Presenter {

        void saveInitValues(@Nullable String str);

        String getValues();

        int getEpaperId();

        Integer getInitPage();

        List<String> getRelatedIssues();

        void checkRelatedIssueList();

    }

}
