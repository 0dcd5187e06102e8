/*
 * Thread pool that runs tasks as a plain ThreadPoolExecutor does, and also records and logs every
 * throwable a task ends with.
 */
package com.android.demovideo.demo.network;

import com.android.demovideo.DemoVideoHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DemoThreadPool extends ThreadPoolExecutor {
    private List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

    public DemoThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    /**
     * The executor passes a non-null throwable when a task given to execute ends with an uncaught
     * exception or error. A normal finish passes null and is ignored here.
     */
    @Override
    protected void afterExecute(Runnable r, Throwable throwable) {
        if (throwable != null) {
            errors.add(throwable);
            DemoVideoHelper.logInfo("DemoThreadPoolExecutor", "DemoThreadPoolExecutor afterExecute e = " + throwable.toString());
            throwable.printStackTrace();
        }
    }
}
