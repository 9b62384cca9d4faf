/*
 * Presenter for the e-reader menu that reacts only to native-view actions, handing them to
 * NativeViewHandler together with the held e-reader view.
 */
package de.pelsavia.framework.module.navigation.presenter.ereader;

import de.pelsavia.framework.module.navigation.menu.MenuActionType;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.utils.NativeViewHandler;
import de.pelsavia.framework.module.navigation.view.ereader.EreaderMenuViewImpl;
import de.pelsavia.framework.module.navigation.view.ereader.IEreaderView;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;

public class EreaderMenuPresenterImpl extends EreaderMenuPresenter {
    private IEreaderView ereader;

    public EreaderMenuPresenterImpl(IEreaderView ereader, EreaderMenuViewImpl menu) {
        super(menu);
        this.ereader = ereader;
    }

    @Override
    public void triggerAction(BaseListEntry listEntry, MenuType menuType, MenuActionType actionType, String actionValue) {
        // WebView and other action types are ignored here; passing the e-reader view lets
        // NativeViewHandler reach its e-reader-only actions.
        if (MenuActionType.NativeView == actionType) {
            new NativeViewHandler().handle(listEntry, this, this.ereader, actionValue);
        }
    }
}
