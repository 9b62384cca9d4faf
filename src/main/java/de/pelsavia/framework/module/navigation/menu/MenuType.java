package de.pelsavia.framework.module.navigation.menu;

/**
 * Art eines Menüs; name() wird mit den Werten aus der Config (navigation.*.id) verglichen.
 */
public enum MenuType {
    menuSideways,
    menuBottom,
    overflow
}
