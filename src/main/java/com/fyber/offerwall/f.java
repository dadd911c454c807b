/*
 * Fixed-size thread pool sized from the CPU count, whose worker threads are named and dropped to
 * background priority before running tasks.
 */
package com.fyber.offerwall;

import androidx.annotation.NonNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class f extends ThreadPoolExecutor {

    public static final int a = Runtime.getRuntime().availableProcessors();

    /**
     * For example, 4 processors give 4 * 2 + 1 = 9 threads.
     */
    public static final int b = a * 2 + 1;

    public f() {
        // Core and maximum sizes are equal and the queue is unbounded, so tasks beyond nine
        // running ones wait in the queue instead of creating threads.
        super(
                b,
                b,
                0,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new b()
        );
    }

    public static class b implements ThreadFactory {

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            return new a(runnable);
        }
    }

    public static class a extends Thread {

        public a(Runnable runnable) {
            super(runnable);
            setName("FyberExecutorThread");
        }

        @Override
        public void run() {
            // Setting the priority inside run applies it to the worker thread itself, not to the
            // thread that created it.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }
}
