/*
 * Each menu entry has one of these states, set through IListEntry.setState.
 */
package de.pelsavia.framework.module.navigation.view.listentry;

/**
 * Darstellungszustand eines Menüeintrags.
 */
public enum ListEntryState {
    ACTIVE,
    INACTIVE,
    DISABLE
}
