/*
 * Stand-in for the INFOnline measurement SDK (tracking), which no registry serves: only the
 * members this app calls.
 */
package de.infonline.lib;

public enum IOLEventType {
    ViewAppeared
}
