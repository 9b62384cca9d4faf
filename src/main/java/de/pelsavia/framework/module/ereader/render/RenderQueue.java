/*
 * Base for the render queues: holds the deque of pending tasks and creates one non-daemon thread
 * per task, priority one below maximum, for subclasses to start.
 */
package de.pelsavia.framework.module.ereader.render;

import java.util.concurrent.BlockingDeque;

public abstract class RenderQueue implements IRenderCallback
{
    protected volatile BlockingDeque<Runnable> queue;

    protected Thread createThread(Runnable r)
    {
        Thread taskThread = new Thread(r);
        taskThread.setDaemon(false);
        taskThread.setPriority(Thread.MAX_PRIORITY - 1);
        return taskThread;
    }

    public abstract void go();

    public abstract void add(Runnable runnableToAdd);

    public abstract void push(Runnable runnableToAdd);

    public abstract void remove(Runnable runnableToAdd);

    public abstract void clear();
}
