/*
 * BaseListEntry subtype that adds no members, so title, state and click handling all come from the
 * base class.
 */
package de.pelsavia.framework.module.navigation.view.listentry;

import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;

public class ProgressListEntry extends BaseListEntry {
    public ProgressListEntry(IPresenter presenter) {
        super(presenter);
    }
}
