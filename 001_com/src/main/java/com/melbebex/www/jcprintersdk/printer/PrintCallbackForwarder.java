/*
 * Turns events from a driver's print task into calls on the owning JCPrinter's PrintCallback, and
 * decides how a job error ends. An error for which needsPause holds pauses the queue. Any other
 * error cancels the queue, unless the job has already stopped, and then shuts the worker down.
 * Error codes reach the caller shifted right by 8 and posted to the main looper.
 */
package com.melbebex.www.jcprintersdk.printer;

import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.ProtocolConstants;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.util.HashMap;

/**
 * 回调分发
 */
public class PrintCallbackForwarder implements PrintCallback {
    public final JCPrinter.PrintQueue queue;

    public PrintCallbackForwarder(JCPrinter.PrintQueue queue) {
        this.queue = queue;
    }

    @Override
    public void onError(int errorCode) {
        PrintLog.error(JCPrinter.PrintQueue.class.getSimpleName(), "onError", "error code " + Integer.toHexString(errorCode));
        // Status 4 is set first because pausePrint accepts only status 1 or 4; pausePrint then
        // moves it to 2.
        queue.owner.printStatus = 4;
        if (ProtocolConstants.ErrorCodes.needsPause(errorCode)) {
            queue.pausePrint();
            JCPrinter.getMainHandler(queue.owner).post(new ErrorNotifyRunnable(this, errorCode));
        } else {
            if (!ProtocolConstants.ErrorCodes.isJobStopped(errorCode)) {
                queue.cancelPrint();
            }
            queue.owner.printStatus = 0;
            if (JCPrinter.getPrintExecutor(queue.owner) != null) {
                JCPrinter.getPrintExecutor(queue.owner).shutdownNow();
            }
            // Example: 1540 (0x604) reaches the caller as 6 with status 3.
            JCPrinter.getMainHandler(queue.owner).post(() -> JCPrinter.getPrintCallback(queue.owner).onError(errorCode >> 8, 3));
        }
    }

    /**
     * The two-argument form is ignored here; this class only produces it toward the caller.
     */
    @Override
    public void onError(int errorCode, int printStatus) {

    }

    @Override
    public void onBufferFree(int getPageTotal, int invalidData) {
        JCPrinter.getPrintCallback(queue.owner).onBufferFree(getPageTotal,invalidData);
    }

    @Override
    public void onProgress(int printedPageCurrent, int printStatus, HashMap<String, Object> extraData) {
        JCPrinter.getPrintCallback(queue.owner).onProgress(printedPageCurrent,printStatus, extraData);
    }

    @Override
    public void onPause(boolean isPauseSuccess) {
        JCPrinter.getPrintCallback(queue.owner).onPause(isPauseSuccess);
    }

    @Override
    public void onCancelJob(boolean isCancelSuccess) {
        JCPrinter.getPrintCallback(queue.owner).onCancelJob(isCancelSuccess);
    }
}
