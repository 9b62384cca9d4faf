/*
 * Abstract base for e-reader menu presenters; it only passes the menu view up to PresenterImpl.
 */
package de.pelsavia.framework.module.navigation.presenter.ereader;

import de.pelsavia.framework.module.navigation.presenter.general.PresenterImpl;
import de.pelsavia.framework.module.navigation.view.general.IMenuView;

public abstract class EreaderMenuPresenter extends PresenterImpl {

    public EreaderMenuPresenter(IMenuView menu) {
        super(menu);
    }
}
