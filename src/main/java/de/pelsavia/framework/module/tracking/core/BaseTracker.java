/*
 * Shared base of the trackers that holds the Android context subclasses work with. It stores the
 * context only when the tracker is flagged as used, and terminate clears it again.
 */
package de.pelsavia.framework.module.tracking.core;

import android.content.Context;

import de.pelsavia.framework.utility.BasicClass;

public abstract class BaseTracker extends BasicClass {

    protected Context context = null;

    public enum NativeEvent {
        GalleryViewAppeared
    }

    public void initTracker(Context context, boolean isTrackerUsed) {
        if (isTrackerUsed) {
            this.context = context;
        }
    }

    public void terminate() {
        context = null;
    }

    public abstract void logNativeEvent(NativeEvent ev, String url, Object obj);
}
