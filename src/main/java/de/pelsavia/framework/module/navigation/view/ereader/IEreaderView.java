/*
 * The reader screen implements these actions and reader menu entries call them.
 * startFullPdfDownload is given the ProgressListEntry that triggered it.
 */
package de.pelsavia.framework.module.navigation.view.ereader;

import de.pelsavia.framework.module.navigation.view.listentry.ProgressListEntry;

/**
 * Aktionen des ePaper-Readers, die das Reader-Menü auslösen kann.
 */
public interface IEreaderView {

    void startFullPdfDownload(ProgressListEntry entry);

    void reloadPdfPage();

    void search();

    void showIndex();

    void showSlider();

    void goToBookmarks();

    void goToOfflineLib();

    void close();

    void enableInteractiveLayer();

    void disableInteractiveLayer();
}
