/*
 * Drives the main browser's menus. It forwards URL loads to the browser view, opens or hides the
 * bottom menu as the page scrolls, runs menu-entry actions, and keeps at most one customer-topic
 * refresher alive. The customer-topic methods first check through CustomerTopic that the feature
 * is present in the given menus, and do nothing otherwise.
 */
package de.pelsavia.framework.module.navigation.presenter.browser;

import android.content.Context;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.customertopic.CustomerTopic;
import de.pelsavia.framework.module.customertopic.CustomerTopicRefresher;
import de.pelsavia.framework.module.customertopic.CustomerTopicWebService;
import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.menu.MenuActionType;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.utils.NativeViewHandler;
import de.pelsavia.framework.module.navigation.view.browser.IMainBrowserView;
import de.pelsavia.framework.module.navigation.view.browser.MainBrowserMenuViewImpl;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;
import de.pelsavia.webapp.fnp.R;

import java.util.List;

public class MainBrowserMenuPresenterImpl extends MainBrowserMenuPresenter {

    private IMainBrowserView browser;
    /**
     * Null while no refresher runs; start replaces it and stop clears it.
     */
    private CustomerTopicRefresher customerTopicRefresher;

    public MainBrowserMenuPresenterImpl(IMainBrowserView browser, MainBrowserMenuViewImpl menu) {
        super(menu);

        this.browser = browser;
    }

    @Override
    public void loadUrl(String url) {
        browser.loadUrl(url);
    }

    @Override
    public String getCurrentBrowserUrl() {
        return browser.getUrl();
    }

    /**
     * Trigger-Event für das Bottom-Navigation Menü.
     * @param currentTopDist Die aktuelle Top-Distanz des Scroll-Events.
     * @param oldTopDist Die alte Top-Distanz des Scroll-Events.
     */
    @Override
    public void onScrollChanged(int currentTopDist, int oldTopDist) {
        // An equal or smaller distance opens the bottom menu and a larger one hides it. For
        // example, moving from 120 to 80 opens it, and moving from 80 to 120 hides it.
        if (currentTopDist <= oldTopDist) {
            open(MenuType.menuBottom);
        }
        else {
            hide(MenuType.menuBottom);
        }
    }

    @Override
    public void triggerAction(BaseListEntry entry, MenuType menuType, MenuActionType type, String value) {
        // The action needs a Context from the entry's root view; without one it logs a panic and
        // does nothing, not even closing the menu.
        if (entry.getRoot() == null || entry.getRoot().getContext() == null) {
            Logger.getLogger(this).panic("Konnte die Action nicht ausführen.");
            return;
        }

        Context context = entry.getRoot().getContext();

        if (MenuActionType.WebView == type || MenuActionType.WebViewJavascript == type) {
            // Both web action types load value as a URL; when offline, only a toast is shown.
            if (!isOnline()) {
                getMenu().showToastMessage(context.getResources().getString(R.string.feedback_user_offline));
            }
            else {
                browser.loadUrl(value);
            }
        }
        else if (MenuActionType.NativeView == type) {
            new NativeViewHandler().handle(entry,this, this.browser, value);
        }

        // Bottom-menu clicks leave the menu visible; every other menu type is closed after the
        // action, whatever the action type.
        if (MenuType.menuBottom == menuType) {
            Logger.getLogger(this).debug("Es wurde auf ein Bottom-Menü-Item geklickt. Die Navi nicht ausblenden.");
        }
        else {
            getMenu().close(menuType);
        }
    }

    @Override
    public void adjustCostumerType(List<FcmsMenu> fcmsMenu) {
        CustomerTopic customerTopic = new CustomerTopic();
        if (!customerTopic.isCustomerTopicFeature(fcmsMenu)) {
            Logger.getLogger(this).debug("Der Counter innerhalb der Bottom-Navi wurde nicht angepasst, da entweder da: " + fcmsMenu + " oder das Meine-Themen-Feature nicht aktiviert ist (Es gibt dann kein TaggedCounterListEntry)");
            return;
        }
        CustomerTopicWebService webService = new CustomerTopicWebService();
        // The callback sets the bottom menu's counter to the topic count stored under Article.
        webService.getCount(sealedTopic -> getMenu().adjustCustomerType(MenuType.menuBottom, sealedTopic.getTopicCount("Article")));
    }


    @Override
    public void startCustomerTopicRefresher(List<FcmsMenu> catalog) {
        CustomerTopic topic = new CustomerTopic();
        if (!topic.isCustomerTopicFeature(catalog)) {
            Logger.getLogger(this).debug("Keinen CustomerTopicRefresher-Thread anlegen, da nicht gewollt");
            return;
        }

        // Stopping the old refresher first keeps two from running side by side.
        if (customerTopicRefresher != null) {
            stopCustomerTopicRefresher();
        }

        // Erstelle den Refresher
        customerTopicRefresher = new CustomerTopicRefresher();
        customerTopicRefresher.start(getMenu());
    }


    @Override
    public void stopCustomerTopicRefresher() {
        if (customerTopicRefresher != null) {
            customerTopicRefresher.stop();
        }

        // Cleared even if nothing ran, so repeated calls are harmless and start always builds a
        // fresh refresher.
        customerTopicRefresher = null;
    }
}
