/*
 * Abstract browser-specific menu view that only passes the root view group on to the MenuView
 * constructor.
 */
package de.pelsavia.framework.module.navigation.view.browser;

import android.view.ViewGroup;

import de.pelsavia.framework.module.navigation.view.general.MenuView;

public abstract class MainBrowserMenuView extends MenuView {

    public MainBrowserMenuView(ViewGroup root) {
        super(root);
    }
}
