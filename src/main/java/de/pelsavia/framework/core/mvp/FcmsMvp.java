/*
 * Declares the shared view and presenter contracts for modules: the view shows progress and
 * toasts, runs work on the UI thread, starts targets and finishes itself.
 */
package de.pelsavia.framework.core.mvp;

import java.util.Map;

/**
 * Die Grundverträge für View und Presenter aller Module.
 */
public interface FcmsMvp {

    interface View {

        void showProgressDialog();

        void hideProgressDialog();

        void showToast(String message);

        void doOnUiThread(Runnable runnable);

        void startActivity(int targetCode, Map<String, String> extras);

        void finishSelf();
    }

    interface Presenter {
    }
}
