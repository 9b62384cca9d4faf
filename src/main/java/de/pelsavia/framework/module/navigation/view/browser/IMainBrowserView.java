/*
 * Contract between a browser screen and its menu presenter: presenter injection, URL loading and
 * lookup, and scroll notifications.
 */
package de.pelsavia.framework.module.navigation.view.browser;

import de.pelsavia.framework.module.navigation.presenter.browser.MainBrowserMenuPresenter;

public interface IMainBrowserView {

    void setPresenter(MainBrowserMenuPresenter presenter);

    void loadUrl(String url);

    void onScrollChanged(int t, int oldT);

    String getUrl();
}
