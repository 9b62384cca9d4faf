package de.pelsavia.framework.module.customertopic;

import de.pelsavia.framework.module.navigation.menu.FcmsMenu;
import de.pelsavia.framework.module.navigation.menu.MenuType;
import de.pelsavia.framework.module.navigation.view.listentry.TaggedCounterListEntry;
import de.pelsavia.framework.utility.BasicClass;

import java.util.List;

/**
 * Feature "Meine Themen": die Bottom-Navigation zeigt am Eintrag "themes" die Anzahl der Artikel.
 */
public class CustomerTopic extends BasicClass {

    /**
     * Das Feature ist aktiv, wenn das Bottom-Menü einen TaggedCounterListEntry mit der Id "themes"
     * enthält (nur dort setzt adjustCustomerType den Zähler).
     */
    public boolean isCustomerTopicFeature(List<FcmsMenu> menus) {
        if (menus == null) {
            return false;
        }
        for (FcmsMenu menu : menus) {
            if (menu != null && MenuType.menuBottom == menu.getType() && menu.contains(TaggedCounterListEntry.class, "themes")) {
                return true;
            }
        }
        return false;
    }
}
