package de.pelsavia.framework.module.mainbrowser;

import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.core.mvp.FcmsMvp;

/**
 * M-V-P-Class for the MainBrowserActivity and the Navigation-Elements.
 *
 */
public interface MainBrowserMvp {

    interface View extends FcmsMvp.View {

        /**
         * Funktion ausführen, die beim Start der App aufgerufen wird.
         */
        void onStartUp();

        /**
         * Evaluate information from Events sent Events via Push.
         *
         * @param event Path to the Event (Only Pushes?)
         */
        void triggerEvent(IEventDistributor.Event event);

        /**
         * Appropriate Behavior for LoginClicked.
         */
        void showLoginLayer();

        void reload();

        void toogleNavi();

        void toogleMore();

        void closeNavi();

        void closeMore();

        /**
         * manually load url to the webView.
         *
         * @param s url to be loaded.
         */
        void loadUrl(String s);

        /**
         * Load home-page which should be visible for the user.
         */
        void loadHomeUrl();

        /**
         * Load the offline-cache page for the given Bibliotheks-name.
         *
         * @param bibname The appropriate page for the bibliotheks-name.
         */
        void loadOfflineBib(String bibname);

        /**
         * Load the rescue page, if no offlineCache is given.
         */
        void loadStaticOfflinePage();

        void loadMainUrl();

        void setCustomFontOnSectionName();

        void setSectionNameOnView(String string);

        void showSectionDescription();

        void hideBigLogo();

        void showSmallLogo();

        void showLoginState();

        void showLogoutState();
    }

    interface Presenter extends FcmsMvp.Presenter {
        /**
         * Passe die Navigation nach einem toolbar-link-Klick an.
         * @param closeNavi Navi schließen
         * @param url to be loaded into the MainBrowserWebView
         */
        void toolbarLogoClicked(boolean closeNavi, String url);

        /**
         * Regulate the toolbar-elements on Search-Clicked.
         */
        void toolbarSearchClicked();

        /**
         * Regulate the toolbar-elements on Menu-Clicked.
         */
        void toolbarMenuClicked();

        /**
         * Regulate the toolbar-elements on More-Clicked.
         */
        void toolbarMoreClicked();

        /**
         * Regulate the toolbar-elements on Login-Clicked.
         */
        void toolbarLoginClicked();

        /**
         * Regulate the toolbar-elements on Refresh-Clicked.
         */
        void toolbarRefreshClicked();

        /**
         * Open the MoreMenu und Navibar and refresh the Activity.
         */
        void refresh();

        /**
         * Reload the URL which is loaded at the actual Time.
         */
        void reload();

        /**
         * Start-Up-Routine.
         */
        void onCreate(boolean restart);

        void setSectionName(String sectionName, boolean closeNavi, boolean closeMore);

        void onEvent(IEventDistributor.Event event);

        void updateLastOnPauseTime();

        void getStartingUrl();

        /**
         * Open specific Epaper on new MainBrowserActivity.
         * @param id of the Epaper.
         * @param intMark Number to get the displayed location in the Epaper stored.			@Notice Should not be used for epaper-overview-pages, but for leaf-pages.
         */
        void openEpaper(String id, Integer intMark);
    }
}
