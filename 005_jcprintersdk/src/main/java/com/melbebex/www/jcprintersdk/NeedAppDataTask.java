/*
 * Runs on the data executor and asks the app for more pages whenever the controller's queue holds
 * four or fewer tasks. It keeps at most one request open at a time: dataRequesting is set before
 * each OnPrintBuffer is sent, and PrintController.commitPrintJob clears it. The loop ends on
 * interrupt or when printState becomes 0 or 3.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnPrintBuffer;

public class NeedAppDataTask implements Runnable {
    public final PendingTaskCallback pendingCallback;

    public NeedAppDataTask(PendingTaskCallback pendingCallback) {
        this.pendingCallback = pendingCallback;
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                // While a request is open, each pass only sleeps 1 ms; an interrupt from
                // shutdownNow during that sleep throws and lands in the catch.
                if (pendingCallback.printController.dataRequesting) {
                    if (pendingCallback.printController.printState == 0) {
                        break;
                    }
                    if (pendingCallback.printController.printState == 3) {
                        break;
                    }
                    Thread.sleep(1);
                    continue;
                }
                if (pendingCallback.printController.printState == 0) {
                    break;
                }
                if (pendingCallback.printController.printState == 3) {
                    break;
                }
                // The lock is shared with the controller's print loop. For example, a queue of 3
                // triggers a request carrying the current jobIndex, while a queue of 5 does not.
                synchronized (PrintController.getLock(pendingCallback.printController)) {
                    // 缓存数据不足时向APP请求数据
                    if (PrintController.getPageTaskQueue(pendingCallback.printController).size() <= 4 && pendingCallback.printController.printState != 3) {
                        PrintLog.logInfo(PrintController.TAG, "needAppData", PrintController.getPageTaskQueue(pendingCallback.printController).size() + "");
                        //向APP请求数据（通知）
                        OnPrintBuffer onPrintBuffer = new OnPrintBuffer();
                        onPrintBuffer.index = PrintController.getJobIndex(pendingCallback.printController).get();
                        pendingCallback.printController.dataRequesting = true;
                        PrintController.getInternalCallback(pendingCallback.printController).sdkCallback(onPrintBuffer);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including an interrupt while sleeping, ends the task and clears the
            // controller's dataExecutor field.
            PrintController.setDataExecutor(pendingCallback.printController, null);
        }
    }
}
