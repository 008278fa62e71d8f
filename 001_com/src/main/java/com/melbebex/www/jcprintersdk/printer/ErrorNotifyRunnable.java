/*
 * Posted to the owner's main handler when a print error pauses the job; it passes the error code
 * shifted right by 8, with status 2, to the owner's PrintCallback.
 */
package com.melbebex.www.jcprintersdk.printer;

/**
 * 处理打印失败
 */
public class ErrorNotifyRunnable implements Runnable {
    public final int errorCode;
    public final PrintCallbackForwarder forwarder;

    public ErrorNotifyRunnable(PrintCallbackForwarder forwarder, int errorCode) {
        this.forwarder = forwarder;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        JCPrinter.getPrintCallback(forwarder.queue.owner).onError(errorCode >> 8, 2);
    }
}
