/*
 * Connects a BasePrinter to a PrintController. The printer calls need() for its next page and
 * needAppData() to refill the queue, and each call schedules a task on the controller's print or
 * data executor. onError() stores failed pages in pendingTasks for NeedPageTask to send again.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PendingTaskCallback implements NeedDataCallBack {
    public final PrintController printController;
    public final BasePrinter basePrinter;
    public ArrayList<PagePrintTask> pendingTasks;

    public PendingTaskCallback(PrintController printController, BasePrinter basePrinter) {
        this.printController = printController;
        this.basePrinter = basePrinter;
        pendingTasks = new ArrayList<>();
    }

    @Override
    public void need() {
        // If the executor field is null, as after endPrint or cancelPrint, this call throws a
        // NullPointerException.
        PrintController.getPrintExecutor(printController).execute(new NeedPageTask(this));
    }

    @Override
    public void needAppData() {
        PrintController.getDataExecutor(printController).execute(new NeedAppDataTask(this));
    }

    /**
     * Duplicates are dropped by equals, and the list is kept sorted by getTime ascending, so the
     * earliest page is retried first. A null or empty list changes nothing.
     */
    @Override
    public synchronized void onError(ArrayList<PagePrintTask> pagePrintTaskList) {
        if (pagePrintTaskList != null && pagePrintTaskList.size() > 0) {
            for (PagePrintTask pagePrintTask : pagePrintTaskList) {
                if (!pendingTasks.contains(pagePrintTask)) {
                    pendingTasks.add(pagePrintTask);
                    PrintLog.logDebug(PrintController.TAG, "need()  onError", "pagePrintTask:" + pagePrintTask.toString());
                }
            }
            Collections.sort(pendingTasks, new Comparator<PagePrintTask>() {
                public int compareByTime(PagePrintTask lhs, PagePrintTask rhs) {
                    return lhs.getTime() < rhs.getTime() ? -1 : (lhs.getTime() == rhs.getTime() ? 0 : 1);
                }

                @Override
                public int compare(PagePrintTask o1, PagePrintTask o2) {
                    return compareByTime(o1, o2);
                }
            });
        }
    }
}
