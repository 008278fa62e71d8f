/*
 * Lazily creates one Handler bound to the main thread's Looper and returns that same instance on
 * every call; the method is synchronized so concurrent first calls cannot create two.
 */
package com.syrovia.view;

import android.os.Handler;
import android.os.Looper;

/**
 * 通用Handler类
 */
public abstract class MainHandler {
    /**
     * 获取主线程Handler
     *
     * @return 主线程的 Handler
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

    private static Handler mainHandler = null;
}
