/*
 * Notified with the task itself when a render task starts or ends.
 */
package de.pelsavia.framework.module.ereader.render;

public interface IRenderCallback
{
    void finished(Runnable task);
    void started(Runnable task);
}
