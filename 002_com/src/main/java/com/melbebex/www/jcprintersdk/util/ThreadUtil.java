/*
 * Creates single-thread executors with an unbounded queue, so tasks run one at a time in
 * submission order. The unnamed variant uses plain threads. The named variant gives every worker
 * that name and logs, through PrintLog, any exception a task ends with. Each call builds a new
 * pool whose worker thread stays alive until that pool is shut down.
 */
package com.melbebex.www.jcprintersdk.util;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.PrintLog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {
    public static ThreadPoolExecutor getSingleThreadPool() {
        // Core and maximum size are both 1 and the queue is an unbounded LinkedBlockingQueue, so
        // extra tasks wait instead of being rejected.
        return new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }
        });
    }

    public static ThreadPoolExecutor getSingleThreadPool(String threadName) {
        // TextUtils.isEmpty treats null and "" alike, so both reach the IllegalArgumentException
        // below.
        if (!TextUtils.isEmpty(threadName)) {
            return new ThreadPoolExecutor(1, 1,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, threadName);
                }
            }) {
                @Override
                public void afterExecute(Runnable r, Throwable t) {
                    super.afterExecute(r, t);

                    // afterExecute runs on the worker thread after each task, including a task
                    // that threw.
                    printException(r, t);
                }

                private void printException(Runnable r, Throwable t) {
                    // A task given to submit() is wrapped in a Future that stores its exception,
                    // so t arrives null. get() on a finished Future rethrows it as an
                    // ExecutionException carrying the original cause, and the isDone check keeps
                    // get() from blocking.
                    if (t == null && r instanceof Future<?>) {
                        try {
                            Future<?> future = (Future<?>) r;
                            if (future.isDone())
                                future.get();
                        } catch (CancellationException ce) {
                            t = ce;
                        } catch (ExecutionException ee) {
                            t = ee.getCause();
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag so the interruption is not lost.
                            Thread.currentThread().interrupt(); // ignore/reset
                        }
                    }
                    if (t != null) {
                        PrintLog.logException(ThreadUtil.class.getSimpleName(), "printException", new Exception(t));
                    }
                }
            };
        } else {
            throw new IllegalArgumentException("thread name is empty");
        }
    }
}
