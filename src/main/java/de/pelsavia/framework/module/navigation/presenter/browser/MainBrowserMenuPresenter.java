/*
 * Declares the browser-specific presenter operations on top of PresenterImpl: loading and reading
 * the browser URL, reacting to scroll offsets, and starting, stopping and feeding the
 * customer-topic refresher from the current menus.
 */
package de.pelsavia.framework.module.navigation.presenter.browser;

import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.presenter.general.PresenterImpl;
import de.pelsavia.framework.module.navigation.view.general.IMenuView;

import java.util.List;

public abstract class MainBrowserMenuPresenter extends PresenterImpl {

    public MainBrowserMenuPresenter(IMenuView menu) {
        super(menu);
    }

    public abstract void stopCustomerTopicRefresher();

    public abstract void startCustomerTopicRefresher(List<FcmsMenu> fcmsMenu);

    public abstract void adjustCostumerType(List<FcmsMenu> fcmsMenu);

    /**
     * Package-private here, so callers outside this package cannot reach it through this type.
     */
    abstract void loadUrl(String link);

    public abstract String getCurrentBrowserUrl();

    public abstract void onScrollChanged(int l, int t);
}
