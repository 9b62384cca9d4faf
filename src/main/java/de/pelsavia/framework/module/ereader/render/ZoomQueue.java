/*
 * Runs zoom patch renders, starting a new thread for each push, and counts requests in size so
 * RenderTask can skip all but the newest. push puts the task at the head of the queue and go
 * starts whatever it polls. RenderTask lowers size as each task runs.
 */
package de.pelsavia.framework.module.ereader.render;

import java.util.concurrent.LinkedBlockingDeque;

public class ZoomQueue extends RenderQueue
{
    private static ZoomQueue instance = null;
    private volatile int size = 0;

    public static ZoomQueue getInstance()
    {
        if (instance == null)
        {
            instance = new ZoomQueue();
            instance.queue = new LinkedBlockingDeque<Runnable>();
        }
        return instance;
    }

    @Override
    public void add(Runnable runnableToAdd)
    {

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
    }

    @Override
    public void started(Runnable task)
    {

    }

    @Override
    public void finished(Runnable task)
    {
    }

    @Override
    public void go()
    {
        // size grows on every go, even when the poll finds nothing.
        instance.increase();
        Runnable next = instance.queue.poll();
        if (next != null)
        {
            createThread(next).start();
        }
    }

    @Override
    public void clear()
    {
        if (instance.queue != null)
        {
            instance.queue.clear();
            instance.size = 0;
        }
    }

    public int getSize()
    {
        return instance.size;
    }

    private synchronized void increase()
    {
        instance.size++;
    }

    public synchronized void decrease()
    {
        // size never drops below zero, so a decrease at zero is ignored.
        if (instance.size > 0)
        {
            instance.size--;
        }
    }

    public synchronized void reset()
    {
        instance.size = 0;
    }
}
