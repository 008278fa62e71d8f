/*
 * Runnable that PrintErrorCallback posts to the main thread for a pausing error: it shifts
 * errorCode right by 8 bits, sets printState to 1 and hands the same object to the user callback.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnPrintError;

public class ErrorPauseTask implements Runnable {
    public final PrintErrorCallback callback;
    public final OnPrintError error;

    public ErrorPauseTask(PrintErrorCallback callback, OnPrintError error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        final OnPrintError onPrintError = error;
        onPrintError.errorCode >>= 8;
        onPrintError.printState = 1;
        callback.printController.userCallback.sdkCallback(onPrintError);
    }
}
