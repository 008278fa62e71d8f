package com.syrovia.common;

import android.widget.Toast;

// 在主线程中显示Toast
final class ShowToastRunnable implements Runnable {

    private Toast toast;

    /**
     * ReportSender posts this when the calling thread has no Looper.
     */
    public ShowToastRunnable(Toast toast) {
        this.toast = toast;
    }

    @Override
    public final void run() {
        toast.show(); //显示Toast通知
    }

}
