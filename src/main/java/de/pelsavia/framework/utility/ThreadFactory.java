/*
 * Wraps a Runnable in a new, unstarted Thread, returning null for a null Runnable; trigger does
 * the same and also starts it.
 */
package de.pelsavia.framework.utility;

import android.support.annotation.Nullable;

public class ThreadFactory {

    @Nullable
    public Thread get(@Nullable final Runnable runnable) {
        return runnable == null ? null : new Thread(runnable);
    }

    public Thread trigger(final @Nullable Runnable runnable) {
        Thread thread = this.get(runnable);
        if (thread != null) thread.start();
        return thread;
    }

}
