/*
 * Static facade that drives both tracker singletons together. initTrackers hands each one the
 * context and opens the SZM session, destroyTrackers terminates both, and logNativeEvent forwards
 * one event to both, SZM first.
 */
package de.pelsavia.framework.module.tracking.core;

import android.content.Context;

import de.pelsavia.framework.module.tracking.oewa.OewaTracker;
import de.pelsavia.framework.module.tracking.szm.SzmTracker;

public class TrackerManager {

    public static void initTrackers(Context context) {
        // Both trackers are used, so BaseTracker stores this context for each of them.
        SzmTracker.getInstance().initTracker(context, true);
        // start must come after initTracker, because the SZM session is opened with the stored
        // context; it still opens nothing while the stored consent is off.
        SzmTracker.getInstance().start();
        OewaTracker.getInstance().initTracker(context, true);
    }

    public static void destroyTrackers() {
        SzmTracker.getInstance().terminate();
        OewaTracker.getInstance().terminate();
    }

    public static void logNativeEvent(BaseTracker.NativeEvent ev, String url, Object obj) {
        SzmTracker.getInstance().logNativeEvent(ev, url, obj);
        OewaTracker.getInstance().logNativeEvent(ev, url, obj);
    }
}
