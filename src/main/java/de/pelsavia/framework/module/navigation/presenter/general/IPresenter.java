/*
 * Contract between menu list entries and the menu view: a presenter builds menus from
 * configuration, dispatches entry actions, reports connectivity, reacts to framework events and
 * opens, closes or toggles menus by type.
 */
package de.pelsavia.framework.module.navigation.presenter.general;

import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.module.navigation.menu.MenuActionType;
import de.pelsavia.framework.module.navigation.menu.MenuLocation;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;

public interface IPresenter {
    void buildMenus(String[] nativeStringValues, MenuLocation menuLocation);

    void triggerAction(BaseListEntry listEntry, MenuType menuType, MenuActionType action, String nativeValue);

    boolean isOnline();

    boolean isShown(MenuType type);

    void triggerMenuEvent(IEventDistributor.Event event);

    void hide(MenuType sideways);

    void open(MenuType sideways);

    void toogle(MenuType sideways);
}
