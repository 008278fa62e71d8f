/*
 * Runnable that calls AppUtils.refresh(100) and reposts itself on the main handler, repeating
 * about every second.
 */
package com.syrovia.common;

import com.syrovia.view.MainHandler;

final class PeriodicTask implements Runnable {
    public PeriodicTask() {}

    @Override
    public final void run() {
        AppUtils.refresh(100L);
        MainHandler.getMainHandler().postDelayed(this, 1000);
    }
}
