/*
 * A PrintCallback for tests that stores each report as a string in told and routes onBufferFree to
 * pageWanted. A test sets pageWanted with commitOnce, starts the job, then calls await to pump the
 * main looper until an expected report appears.
 */
package com.melbebex.www.jcprintersdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

/**
 * An app's print callback: keeps what the job tells, in order ("error 6 state 0", "1/2" for page
 * 1's second copy, "cancel true"), and answers each request for a page through `pageWanted`.
 */
public class RecordingPrintCallback implements PrintCallback {
    /**
     * A CopyOnWriteArrayList, so callbacks may add entries while await reads the list with
     * contains on the test thread.
     */
    public final List<String> told = new CopyOnWriteArrayList<>();
    /**
     * volatile so a consumer set on the test thread is seen by the thread that calls onBufferFree.
     * The default does nothing.
     */
    public volatile IntConsumer pageWanted = page -> { };

    @Override public void onError(int code) { told.add("error " + code); }
    @Override public void onError(int code, int state) { told.add("error " + code + " state " + state); }
    /**
     * Only the page is forwarded. Buffer-free events are not recorded in told.
     */
    @Override public void onBufferFree(int page, int window) { pageWanted.accept(page); }
    @Override public void onProgress(int page, int copies, HashMap<String, Object> info) { told.add(page + "/" + copies); }
    @Override public void onCancelJob(boolean success) { told.add("cancel " + success); }

    /** Answers the job's first request for a page with `commit`, and no later one. */
    public void commitOnce(Runnable commit) {
        AtomicBoolean done = new AtomicBoolean();
        pageWanted = page -> {
            // compareAndSet lets only one caller run the commit, even if two requests arrive on
            // different threads at once.
            if (done.compareAndSet(false, true)) {
                commit.run();
            }
        };
    }

    /** Runs the main looper until `report` is told, at most 12 s. */
    public void await(String report) throws InterruptedException {
        // 600 rounds of 20 ms. On timeout the method returns without failing, leaving the caller's
        // assertions to report it.
        for (int i = 0; i < 600 && !told.contains(report); i++) {
            Thread.sleep(20);
            // Idling runs the tasks posted to the main looper, so callbacks delivered there reach
            // told before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
