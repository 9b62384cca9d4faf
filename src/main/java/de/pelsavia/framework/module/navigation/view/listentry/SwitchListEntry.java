/*
 * BaseListEntry subtype with a private switch flag that starts as false; title, state and click
 * handling come from the base class.
 */
package de.pelsavia.framework.module.navigation.view.listentry;

import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;

public class SwitchListEntry extends BaseListEntry {
    private boolean isSwitchOn = false;

    public SwitchListEntry(IPresenter presenter) {
        super(presenter);
    }
}
