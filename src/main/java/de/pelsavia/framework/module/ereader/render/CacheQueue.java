/*
 * Process-wide queue that runs each render task on its own thread while capping how many it tracks
 * as running. Tasks enter at the tail with add or at the head with push, and each call then starts
 * as many as the cap allows. A finishing RenderTask calls remove and then finished, which frees a
 * slot and starts the next queued task.
 */
package de.pelsavia.framework.module.ereader.render;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class CacheQueue extends RenderQueue
{
    public enum Quality
    {
        LOW, NORMAL
    }

    private volatile List<Runnable> runningThreads;
    private volatile int maxThreads;
    private static CacheQueue instance = null;

    /**
     * Every other method reaches its state through the static instance, so getInstance has to run
     * before any of them.
     */
    public static RenderQueue getInstance()
    {
        if (instance == null)
        {
            instance = new CacheQueue();
            instance.runningThreads = new ArrayList<Runnable>();
            instance.queue = new LinkedBlockingDeque<Runnable>();
            instance.maxThreads = instance.getMaxThreads();
        }
        return instance;
    }

    private int getMaxThreads()
    {
        return 1;
    }

    @Override
    public void go()
    {
        // The check uses <=, so with maxThreads 1 a new task still starts while one is tracked,
        // and up to two tracked tasks can run at once; the loop ends as soon as the queue is
        // empty.
        while (instance.runningThreads.size() <= instance.maxThreads)
        {
            Runnable next = instance.queue.poll();
            if (next != null)
            {
                synchronized (instance.runningThreads)
                {
                    // A task is tracked before its thread is started. RenderTask removes it again
                    // before calling finished.
                    instance.runningThreads.add(next);
                }
                createThread(next).start();
            }
            else
            {
                break;
            }
        }
    }

    @Override
    public void add(Runnable runnableToAdd)
    {
        instance.queue.add(runnableToAdd);
        go();
    }

    @Override
    public void push(Runnable task)
    {
        instance.queue.push(task);
        go();
    }

    @Override
    public void remove(Runnable task)
    {
        synchronized (instance.runningThreads)
        {
            instance.runningThreads.remove(task);
        }
    }

    @Override
    public void clear()
    {
        if (instance.queue != null)
        {
            instance.queue.clear();
        }
        if (instance.runningThreads != null)
        {
            instance.runningThreads.clear();
        }
    }

    @Override
    public synchronized void finished(Runnable task)
    {
        go();
    }

    @Override
    public void started(Runnable task)
    {

    }
}
