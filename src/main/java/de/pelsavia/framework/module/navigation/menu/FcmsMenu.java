/*
 * Holds one menu's type, location, view and its entries keyed by integer, and looks entries up by
 * exact runtime class plus case-insensitive id. contains and get share the same match test. Both
 * return false or null when either argument is null or when the lookup throws; the exception is
 * logged and not passed on.
 */
package de.pelsavia.framework.module.navigation.menu;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.Logger;
import de.pelsavia.framework.module.navigation.view.general.IMenuView;
import de.pelsavia.framework.module.navigation.view.listentry.BaseListEntry;

import java.util.HashMap;
import java.util.Map;

public class FcmsMenu {

    private MenuType type;
    /**
     * Keyed by position: MenuAdapter reads key i + 1 for list row i, so keys are expected to start
     * at 1. The constructor replaces this initial map with the caller's map, and getListEntries
     * hands out that same instance.
     */
    private Map<Integer, Object> listEntries = new HashMap<>();

    private IMenuView menu;
    private final MenuLocation location;

    public FcmsMenu(MenuType type, Map<Integer, Object> listEntries, IMenuView menu, MenuLocation location) {
        this.type = type;
        this.listEntries = listEntries;
        this.menu = menu;
        this.location = location;
    }

    public MenuType getType() {
        return type;
    }

    public Map<Integer, Object> getListEntries() {
        return listEntries;
    }

    public void close() {
        menu.close(type);
    }

    public boolean contains(Class listEntryType, String id) {
        boolean res = false;

        if (listEntryType == null || id == null) {
            return false;
        }

        try {
            long count = Stream.of(listEntries)
                .filter(entry -> isEntryEqualsWithClassAndType(entry.getValue(), listEntryType, id))
                .count();
            if (count > 0) {
                res = true;
            }
        }
        catch (Exception e) {
            Logger.getLogger(FcmsMenu.class).error(e);
        }

        return res;
    }

    /**
     * If several entries match, the one returned depends on the map's iteration order.
     */
    public Object get(Class listEntryType, String id) {
        Object res = null;

        if (listEntryType == null || id == null) {
            return res;
        }

        try {
            Map.Entry<Integer, Object> temp = Stream.of(listEntries)
                .filter(entry -> isEntryEqualsWithClassAndType(entry.getValue(), listEntryType, id))
                .findFirst()
                .orElse(null);

            if (temp != null) {
                res = temp.getValue();
            }
        }
        catch (Exception e) {
            Logger.getLogger(FcmsMenu.class).error(e);
        }

        return res;
    }

    private boolean isEntryEqualsWithClassAndType(Object observe, Class listEntryType, String id) {
        // The classes are compared with ==, so an entry whose class is a subclass of listEntryType
        // does not match; the cast to BaseListEntry is reached only after the class test passes.
        return (observe.getClass() == listEntryType && id.equalsIgnoreCase(((BaseListEntry) observe).getId()));
    }

    public MenuLocation getLocation() {
        return location;
    }
}
