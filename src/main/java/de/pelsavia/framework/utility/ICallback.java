package de.pelsavia.framework.utility;

/**
 * Allgemeiner Rückruf, der beliebige Werte an den Aufrufer zurückgibt.
 */
public interface ICallback {

    void notify(Object... params);
}
