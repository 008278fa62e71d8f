/*
 * Runs a message loop on a background thread and offers thread-safe ways to post messages and
 * runnables to it. start launches the thread and blocks on queue until run has created the
 * handler. Every send or post then checks handler under the queue lock and returns false once it
 * is null. quit, or the end of the loop, clears handler, and onThreadInit and onThreadExit run on
 * the worker thread around the loop.
 */
package com.syrovia.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class WorkThread implements Runnable {
    private static Logger logger = Logger.getLogger("DzWorkThread");

    /**
     * 子类重写以处理消息，返回 true 表示已处理
     */
    public boolean handleMessage(Message msg) {
        return false;
    }

    public void onThreadInit() {
        logger.verbose("WorkThread.init2()");
    }

    public void onThreadExit() {
        synchronized (queue) {
            handler = null;
        }

        logger.verbose("WorkThread.fini()");
    }

    public void quit() {
        synchronized (queue) {
            // The quit request is posted rather than run now, so messages already queued are
            // handled before the loop stops; handler is cleared at once so new sends fail.
            if (handler != null) {
                Looper looper = handler.getLooper();
                handler.post(new LooperQuitter(this, looper));
                handler = null;
            }
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        logger.verbose("WorkThread.init()");

        handler = new Handler(new WorkHandlerCallback(this));
        // Releasing only after handler is set is what lets start return with isReady true.
        queue.release();

        onThreadInit();

        Looper.loop();
        // Reached only after the Looper quits, for example through quit.
        onThreadExit();
    }

    /**
     * 启动后台线程，并等待 Handler 创建完毕
     */
    public final boolean start(int priority) {
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY - 2);
        thread.start();

        // Blocks until run releases queue, so callers may send as soon as start returns true.
        queue.acquire();
        return isReady();
    }

    public boolean isReady() {
        synchronized (queue) {
            return handler != null;
        }
    }

    private boolean postMessage(Message msg) {
        if (msg == null) return false;
        synchronized (queue) {
            if (handler == null) return false;
            return handler.sendMessage(msg);
        }
    }

    public final boolean postMessageAtFront(Message msg) {
        if (msg == null) return false;
        synchronized (queue) {
            if (handler == null) return false;
            return handler.sendMessageAtFrontOfQueue(msg);
        }
    }

    public final boolean sendEmptyMessage(int what) {
        // postMessage takes the same lock again, which Java monitors allow for the thread that
        // already holds it.
        synchronized (queue) {
            if (handler == null) return false;
            return postMessage(handler.obtainMessage(what));
        }
    }

    public final boolean sendObjectMessage(int what, Object obj) {
        synchronized (queue) {
            if (handler == null) return false;
            return postMessage(handler.obtainMessage(what, obj));
        }
    }

    public final boolean sendIntMessage(int what, int value) {
        synchronized (queue) {
            if (handler == null) return false;
            return postMessage(handler.obtainMessage(what, value, 0));
        }
    }

    public final boolean sendFullMessage(int what, int arg1, Object obj) {
        synchronized (queue) {
            if (handler == null) return false;
            return postMessage(handler.obtainMessage(what, arg1, 0, obj));
        }
    }

    public final boolean postRunnable(Runnable r) {
        synchronized (queue) {
            if (handler == null) return false;
            return handler.post(r);
        }
    }

    public final boolean postRunnableDelayed(Runnable r, long delayMillis) {
        synchronized (queue) {
            if (handler == null) return false;
            return handler.postDelayed(r, delayMillis);
        }
    }

    public final void removeAllMessages() {
        synchronized (queue) {
            if (handler == null) return;
            // A null token removes every pending message and runnable.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public final void removeRunnable(Runnable r) {
        synchronized (queue) {
            if (handler == null) return;
            handler.removeCallbacks(r);
        }
    }

    /**
     * Non-null only between run creating it and quit or thread exit; guarded by queue.
     */
    public Handler handler = null;
    /**
     * Serves both as the lock for handler and as the signal that start waits on.
     */
    public final MessageQueue queue = new MessageQueue();
}
