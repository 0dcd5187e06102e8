/*
 * Thread pool that keeps and logs the failures of the tasks it runs: after each task, afterExecute
 * adds any non-null throwable to a synchronized list, logs it through DemoVideoHelper and prints
 * its stack trace.
 */
package com.android.demovideo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DemoThreadPoolExecutor extends ThreadPoolExecutor
{

    /**
     * Synchronized because afterExecute runs on whichever worker thread finished the task.
     */
    private List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<Throwable>());

    public DemoThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    protected void afterExecute(Runnable runnable, Throwable throwable)
    {
        // The throwable is non-null only when the task itself threw; a task passed to submit() has
        // its exception caught inside the returned Future, so it arrives here as null.
        if (throwable != null)
        {
            this.exceptions.add(throwable);
            DemoVideoHelper.logInfo("DemoThreadPoolExecutor", "DemoThreadPoolExecutor afterExecute e = " + throwable.toString());
            throwable.printStackTrace();
        }
    }
}
