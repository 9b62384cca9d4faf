package de.pelsavia.framework.module.navigation.menu;

/**
 * Ort, an dem ein Menü angezeigt wird; bestimmt die Layouts der Einträge.
 */
public enum MenuLocation {
    MAINBRROWSER,
    EREADER
}
