/*
 * Thread that toasts the crash message; it prepares and runs its own Looper because showing a
 * toast needs one.
 */
package com.syrovia.common;

import android.os.Looper;

final class CrashReportThread extends Thread {
    private String message;

    public CrashReportThread(CrashHandler handler, String message) {
        this.message = message;
    }

    @Override
    public final void run() {
        Looper.prepare();
        ReportSender.makeToast(this.message);
        Looper.loop();
    }
}
