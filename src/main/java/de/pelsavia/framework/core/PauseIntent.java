package de.pelsavia.framework.core;

import android.content.Intent;

/**
 * Leerer Intent, den der ActivityLifeCycleHandler setzt, wenn alle Activities im Hintergrund sind.
 * BaseActivity erkennt daran die Rückkehr in die App und führt die onResume-Aufgaben aus.
 */
public class PauseIntent extends Intent {

    public PauseIntent() {
        super();
    }
}
