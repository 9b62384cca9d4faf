package de.pelsavia.framework.module.navigation.view.listentry;

import de.pelsavia.framework.module.navigation.menu.MenuActionType;

/**
 * Aktion eines Menüeintrags: ihr Typ und ihr Wert (URL, JavaScript oder Name der nativen Aktion).
 */
public class ListEntryAction {
    private final MenuActionType type;
    private final String value;

    public ListEntryAction(MenuActionType type, String value) {
        this.type = type;
        this.value = value;
    }

    public MenuActionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
