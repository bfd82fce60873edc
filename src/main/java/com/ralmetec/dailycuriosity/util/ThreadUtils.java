/*
 * Lazily builds one shared thread pool, sized from the processor count, with a bounded queue of
 * 192 waiting tasks.
 */
package com.ralmetec.dailycuriosity.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    private static ThreadPoolExecutor executor;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    private static LinkedBlockingQueue<Runnable> workQueue;

    static {
        workQueue = new LinkedBlockingQueue<Runnable>(192);
    }

    public synchronized static ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            // With 4 processors there are 5 core and 9 maximum threads. Extra threads start only
            // once 192 tasks are queued and end after 2 idle seconds. When the queue is full and
            // all 9 threads are busy, the default policy rejects new tasks with
            // RejectedExecutionException.
            executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 2L, KEEP_ALIVE_UNIT, workQueue);
        }

        return executor;
    }
}
