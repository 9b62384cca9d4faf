/*
 * The presenter hands the configured FcmsMenu list to injectMenuValues. Later calls address single
 * menus by MenuType to open, close, toogle, highlight or look them up. The view keeps its
 * presenter through setPresenter and getPresenter.
 */
package de.pelsavia.framework.module.navigation.view.general;

import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.presenter.general.IPresenter;

import java.util.List;

/**
 * Ansicht der Menüs (Seitennavigation, Bottom-Navigation, Overflow) einer Activity.
 */
public interface IMenuView {

    void injectMenuValues(List<FcmsMenu> menus);

    void onOrientationChange();

    void showToastMessage(String string);

    boolean isShown(MenuType type);

    void setPresenter(IPresenter presenter);

    IPresenter getPresenter();

    void close(MenuType type);

    void open(MenuType type);

    void toogle(MenuType type);

    void setDrawerLockMode();

    FcmsMenu getMenuByType(MenuType type);

    void hightlight(MenuType type);

    void adjustCustomerType(MenuType type, String count);
}
