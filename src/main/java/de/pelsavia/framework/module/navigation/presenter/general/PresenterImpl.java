/*
 * Builds navigation menus from configuration and forwards menu commands to the held IMenuView.
 * buildMenus resolves each configured key to a menu name and a type, asks NavigationValueBuilder
 * for entries numbered 1, 2, 3 and so on until one is missing, wraps each set in an FcmsMenu and
 * injects all menus into the view in one call. The other methods pass show, hide, toggle and
 * highlight requests straight to that view, keyed by MenuType.
 */
package de.pelsavia.framework.module.navigation.presenter.general;

import android.support.annotation.NonNull;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.GlobalState;
import de.pelsavia.framework.core.IEventDistributor;
import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.menu.MenuLocation;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.utils.NavigationValueBuilder;
import de.pelsavia.framework.module.navigation.view.general.IMenuView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PresenterImpl implements IPresenter {

    private IMenuView menu;

    public PresenterImpl(IMenuView menu) {
        this.menu=menu;
    }

    @Override
    public void buildMenus(String[] menusAsString, @NonNull final MenuLocation menuLoc) {
        try {
            if (menusAsString != null) {
                // Locks the drawer unless this property holds the text "null", compared ignoring
                // case.
                if (!"null".equalsIgnoreCase(FcmsProperties.getInstance().getString("navigation.triggerHtmlNavigation"))) {
                    menu.setDrawerLockMode();
                }

                // Each input string is a property key whose value is the menu's type name, so
                // ids[i] pairs with menusAsString[i].
                String[] ids = new String[menusAsString.length];
                for(int i=0; i < ids.length; i++){
                    ids[i]=FcmsProperties.getInstance().getString(menusAsString[i]);
                }

                final List<FcmsMenu> menus = new ArrayList<>();
                final NavigationValueBuilder builder = new NavigationValueBuilder();
                // If any id is null or empty, getTypes drops it, the lists differ in size and the
                // map comes back empty, so an empty list is injected. The map is a HashMap, so
                // menu order does not follow input order.
                final Map<String, MenuType> nameAndTypeMap = builder.unionNameAndType(builder.getMenuNames(menusAsString), builder.getTypes(ids));
                Stream.of(nameAndTypeMap).forEach((nameAndType) -> {
                    boolean success;
                    int counter = 1;
                    // collects entries until the first missing one, then builds the menu from them
                    final Map<Integer, Object> listEntries = new HashMap<>();
                    do {
                        final Object res = builder.build(counter, nameAndType.getKey(), nameAndType.getValue(), this);
                        success = shouldBePut(listEntries, counter, res);
                        if(!success){
                            // Runs once per menu, when build returns null; a menu whose first item
                            // is missing is still added with no entries.
                            menus.add(new FcmsMenu(nameAndType.getValue(), listEntries, menu, menuLoc));
                        }
                        counter += 1;
                    }while(success);
                });
                // Not reached if anything above throws; the exception is only logged.
                menu.injectMenuValues(menus);
            }
        }catch (final Exception e){
            Logger.getLogger(this).error(e);
        }
    }

    /**
     * Returns false for a null result, which ends the loop; otherwise stores res under its 1-based
     * position and returns true.
     */
    private boolean shouldBePut(Map<Integer, Object> listEntries, int counter, Object res) {
        return res == null ? false : putValue(listEntries, counter, res);
    }

    private boolean putValue(Map<Integer, Object> listEntries, int counter, Object res) {
        listEntries.put(counter, res);
        return true;
    }

    @Override
    public boolean isOnline() {
        return GlobalState.getInstance().isOnline();
    }

    protected IMenuView getMenu(){
        return menu;
    }

    @Override public boolean isShown(MenuType type){
        return menu.isShown(type);
    }

    @Override
    public void triggerMenuEvent(IEventDistributor.Event event){
        // Only these two events have an effect; all others are ignored.
        if(IEventDistributor.Event.OverflowTriggered == event){
            getMenu().toogle(MenuType.overflow);
        }
        else if(IEventDistributor.Event.ContentLoaded == event){
            // Highlighting is skipped when no bottom menu was built.
            if(menu.getMenuByType(MenuType.menuBottom) != null){
                menu.hightlight(MenuType.menuBottom);
            }
        }
    }

    @Override public void hide(MenuType sideways) {
        getMenu().close(sideways);
    }

    @Override public void open(MenuType sideways) {
        getMenu().open(sideways);
    }

    @Override public void toogle(MenuType sideways) {
        getMenu().toogle(sideways);
    }
}
