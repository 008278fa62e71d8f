/*
 * Builds a new executor on each call, with one thread and an unbounded queue, so tasks run one at
 * a time in submission order.
 */
package com.melbebex.www.jcapi.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {

    /**
     * 只有一个线程的线程池
     *
     * @return Executor
     */
    public static ThreadPoolExecutor getSingleThreadPool() {

        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }
}
