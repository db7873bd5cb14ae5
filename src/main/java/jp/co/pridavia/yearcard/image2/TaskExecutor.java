/*
 * Holds one process-wide fixed thread pool, with one thread per available processor, and runs
 * Runnables on it in submission order. The instance is created eagerly when the class loads.
 */
package jp.co.pridavia.yearcard.image2;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Task executor
 */
public class TaskExecutor {

    private static int poolSize = Runtime.getRuntime().availableProcessors();
    private final static TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    private final BlockingQueue<Runnable> workQueue;
    private final ThreadPoolExecutor pool;

    private static TaskExecutor instance = null;

    static {
        instance = new TaskExecutor();
    }

    // singleton
    private TaskExecutor() {
        workQueue = new LinkedBlockingQueue<>();
        // Core and maximum sizes are equal and the queue is unbounded, so extra work waits instead
        // of being rejected. Core threads never time out, so the one-second keep-alive has no
        // effect.
        pool = new ThreadPoolExecutor(poolSize, poolSize, 1, keepAliveUnit, workQueue);
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(@NonNull Runnable runnable) {
        // Uses the singleton's pool, which is the same object as this one's.
        instance.pool.execute(runnable);
    }

}
