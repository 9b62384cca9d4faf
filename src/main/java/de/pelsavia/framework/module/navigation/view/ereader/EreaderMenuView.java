/*
 * Abstract e-reader menu view that only hands its root view group to MenuView.
 */
package de.pelsavia.framework.module.navigation.view.ereader;

import android.view.ViewGroup;

import de.pelsavia.framework.module.navigation.view.general.MenuView;

public abstract class EreaderMenuView extends MenuView{

    public EreaderMenuView(ViewGroup root) {
        super(root);
    }

}
