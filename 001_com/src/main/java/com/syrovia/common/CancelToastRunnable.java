package com.syrovia.common;

import android.widget.Toast;

// 在主线程中取消Toast
final class CancelToastRunnable implements Runnable {

    private Toast toast;

    /**
     * ReportSender posts this when it cancels from a thread other than main.
     */
    public CancelToastRunnable(Toast toast) {
        this.toast = toast;
    }

    @Override
    public final void run() {
        toast.cancel(); //取消Toast通知
    }

}
