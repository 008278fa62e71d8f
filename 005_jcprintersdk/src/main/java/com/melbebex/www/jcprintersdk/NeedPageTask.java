/*
 * Gives the printer its next page when it calls need(). Pages that PendingTaskCallback.onError
 * stored are sent again first, oldest first, and only then does it wait on the controller's page
 * queue.
 */
package com.melbebex.www.jcprintersdk;

import java.util.concurrent.TimeUnit;

public class NeedPageTask implements Runnable {
    public final PendingTaskCallback pendingCallback;

    public NeedPageTask(PendingTaskCallback pendingCallback) {
        this.pendingCallback = pendingCallback;
    }

    @Override
    public void run() {
        try {
            PrintLog.logDebug(PrintController.class.getSimpleName(), "need()", "pageTaskQueue.size:" + PrintController.getPageTaskQueue(pendingCallback.printController).size() + "     alreadyCommit.size:" + pendingCallback.pendingTasks.size());
            // Re-sent tasks bypass the queue, so a failed page goes out again before any newer
            // page.
            if (pendingCallback.pendingTasks.size() > 0) {
                PagePrintTask pagePrintTask = pendingCallback.pendingTasks.get(0);
                pendingCallback.pendingTasks.remove(0);
                pendingCallback.basePrinter.dispatchTask(pagePrintTask);
                return;
            }
            // There are up to four polls of 2 s each, about 8 s in all, and the loop returns early
            // if printing is stopped or cancelled; if all four come back empty, null is
            // dispatched.
            PagePrintTask pagePrintTask = null;
            // 从缓存队列取数据，最多尝试4次
            for (int i = 0; i < 4; i++) {
                if (pendingCallback.printController.printState == 0) {
                    return;
                }
                if (pendingCallback.printController.printState == 3) {
                    return;
                }
                pagePrintTask = PrintController.getPageTaskQueue(pendingCallback.printController).poll(2, TimeUnit.SECONDS);
                if (pagePrintTask != null) {
                    break;
                }
            }
            pendingCallback.basePrinter.dispatchTask(pagePrintTask);
        } catch (Exception e) {
            e.printStackTrace();
            PrintLog.logDebug(PrintController.class.getSimpleName(), "need()", "error:" + e.getMessage());
        }
    }
}
