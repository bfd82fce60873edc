package com.ralmetec.dailycuriosity.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provides a shared thread pool sized by the number of available processors.
 */
public class BackgroundExecutor {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * With 4 processors: 5 core threads and at most 9. Threads beyond the core count start only
     * once the 192-slot queue is full.
     */
    private static final int corePoolSize = ((cpuCount) + 1);
    private static final int maxPoolSize = (cpuCount * 2) + 1;
    private static final long keepAliveTime = 2L;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    /**
     * When the queue is full and all threads are busy, the default policy throws
     * RejectedExecutionException.
     */
    private static LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(192);

    private static ThreadPoolExecutor executor;

    /**
     * Get a ThreadPoolExecutor sized by the CPU count available in this device, created on first use.
     * @return the shared executor
     */
    public synchronized static ThreadPoolExecutor getExecutor() {
        // Synchronized so concurrent first calls share one pool.
        if (executor == null) {
            executor = new ThreadPoolExecutor(BackgroundExecutor.corePoolSize, BackgroundExecutor.maxPoolSize, BackgroundExecutor.keepAliveTime, BackgroundExecutor.keepAliveUnit, workQueue);
        }
        return executor;
    }
}
