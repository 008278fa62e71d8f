/*
 * Runnable that quits the given Looper when run, ending a work thread's message loop.
 */
package com.syrovia.common;

import android.os.Looper;

final class LooperQuitter implements Runnable {
    private Looper looper;

    public LooperQuitter(WorkThread owner, Looper looper) {
        this.looper = looper;
    }

    @Override
    public final void run() {
        looper.quit();
    }
}
