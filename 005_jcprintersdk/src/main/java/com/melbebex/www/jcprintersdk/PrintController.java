/*
 * Drives a print job for the app: pages submitted through commitPrintJob go into pageTaskQueue,
 * and a single print thread sends them to the printer. startPrintLoop pulls and commits pages
 * itself, while startDataCommitLoop hands control to a BasePrinter that asks for pages through
 * PendingTaskCallback. printState is shared by every thread and steers the loops. Pause, resume,
 * cancel and endPrint change that state and use lock to wake a waiting loop. Events reach the app
 * through internalCallback, which handles errors before forwarding.
 */
package com.melbebex.www.jcprintersdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.OnPrintBuffer;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 及时打印控制类
 */

public class PrintController {
    public static final String TAG = "t0";
    //打印状态：0停止，1打印中，2暂停，3取消，4出错
    public volatile int printState = 0;
    //正常标签纸打印线程池
    public ExecutorService printExecutor = null;
    //向APP请求数据线程池
    public ExecutorService dataExecutor = null;
    /**
     * createPrintTask is called again for every operation, so loops, pause, resume and cancel each
     * work on whatever task it returns at that moment.
     */
    public PrinterProvider printerSource;
    public int printType;
    public OutputStream outputStream;
    public InputStream inputStream;
    //缓存APP提供的数据
    public final LinkedBlockingDeque<PagePrintTask> pageTaskQueue = new LinkedBlockingDeque<>();
    //用于打印线程与app提交线程同步锁
    public final Object lock = new Object();
    //对于APP数据请求标识，当前请求一次请求一次
    public boolean dataRequesting = false;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    //记录当前任务号
    public AtomicInteger jobIndex = new AtomicInteger();

    public GlobalCallback userCallback;
    /**
     * Wraps this controller so that errors change printState before the app hears of them; every
     * other event goes to userCallback unchanged.
     */
    public final GlobalCallback internalCallback = new PrintErrorCallback(this);
    public PrintController(OutputStream outputStream, InputStream inputStream, PrinterProvider printerProvider, GlobalCallback globalCallback) {
        this.userCallback = globalCallback;
        this.printerSource = printerProvider;
        this.outputStream = outputStream;
        this.inputStream = inputStream;
        printState = 0;

    }

    /**
     * Leaves printerSource, the streams and userCallback null, so they must be set before a loop
     * is started.
     */
    public PrintController() {
    }

    //供回调与任务类访问的静态方法
    public static Handler getMainHandler(PrintController controller) {
        return controller.mainHandler;
    }

    public static ExecutorService getPrintExecutor(PrintController controller) {
        return controller.printExecutor;
    }

    public static Object getLock(PrintController controller) {
        return controller.lock;
    }

    public static LinkedBlockingDeque<PagePrintTask> getPageTaskQueue(PrintController controller) {
        return controller.pageTaskQueue;
    }

    public static AtomicInteger getJobIndex(PrintController controller) {
        return controller.jobIndex;
    }

    public static GlobalCallback getInternalCallback(PrintController controller) {
        return controller.internalCallback;
    }

    public static ExecutorService setPrintExecutor(PrintController controller, ExecutorService executor) {
        controller.printExecutor = executor;
        return executor;
    }

    public static ExecutorService setDataExecutor(PrintController controller, ExecutorService executor) {
        controller.dataExecutor = executor;
        return executor;
    }

    public static ExecutorService getDataExecutor(PrintController controller) {
        return controller.dataExecutor;
    }

    public void commitPrintJob(CommitJobParameter commitJobParameter) {
        try {
            // Invalid input returns without clearing dataRequesting, whereas an exception is
            // logged and still clears it at the end.
            if (commitJobParameter.images == null) return;
            if (commitJobParameter.width == 0) return;
            if (commitJobParameter.height == 0) return;
            Object pageData = printerSource.createPrintTask().generatePageData(printType,
                    commitJobParameter.images,
                    commitJobParameter.width,
                    commitJobParameter.height,
                    0,
                    0,
                    0,
                    0,
                    commitJobParameter.quantity);
            // The task takes the current jobIndex and then adds one, so after a loop resets it to
            // 1, pages are numbered 1, 2, 3 in commit order.
            PagePrintTask printTask = new PagePrintTask(jobIndex.getAndAdd(1), pageData, commitJobParameter.quantity);
            int len = commitJobParameter.width / 8;
            // Height is stored divided by 8 with integer division, e.g. 250 becomes 31.
            printTask.high = commitJobParameter.height / 8;
            if (pageData instanceof PageData) {
                ((PageData) pageData).cutType = commitJobParameter.cutType;
                printTask.rfidEpc = commitJobParameter.rfidEpc;
            }
            PrintLog.logDebug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + printTask);
            //入队
            pageTaskQueue.add(printTask);
        } catch (Exception e) {
            PrintLog.logException(PrintController.class.getSimpleName(), "commitData", e);
        }
        dataRequesting = false;
    }

    /**
     * Polling loop: it resets the numbering and the queue and stops any earlier print thread. It
     * then starts a thread that requests data while four or fewer pages are queued and commits the
     * next unfinished page, until it is interrupted, stopped or cancelled.
     */
    public void startPrintLoop(int val) {
        printType = val;
        PrintLog.logDebug(PrintController.class.getSimpleName(), "waitDataCommit", "start waitDataCommit");
        jobIndex.set(1);
        //清除图片缓存
        pageTaskQueue.clear();
        if (printExecutor != null) {
            // Wakes a loop paused in lock.wait so that shutdownNow can interrupt it. isShutdown
            // turns true as soon as shutdownNow is called, so the wait below does not block on the
            // old thread finishing.
            synchronized (lock) {
                lock.notifyAll();
            }
            printExecutor.shutdownNow();
            while (!printExecutor.isShutdown()) {
                SystemClock.sleep(10);
            }
        }
        // The state must be 1 before the new loop starts, or its first state check could end it.
        printState = 1;
        printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
        printExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    do {
                        //不是最后一任务且不是完成状态的，循环延时提交数据
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        // A paused loop sleeps on lock until resumePrint or cancelPrint calls
                        // notify; the while re-checks the state because wait can return without
                        // one.
                        if (printState == 2) {
                            synchronized (lock) {
                                while (printState == 2) {
                                    lock.wait();
                                }
                            }
                        }
                        PrintLog.logInfo(TAG,"startJob","判断printState："+printState);
                        if (printState == 0) {
                            break;
                        }
                        if (printState == 3) {
                            break;
                        }
                        synchronized (lock) {
                            // There is no dataRequesting check here, so an OnPrintBuffer is sent
                            // on every pass while the queue stays at four or fewer.
                            if (pageTaskQueue.size() <= 4 && printState != 3) {
                                //向APP请求数据（通知）
                                OnPrintBuffer onPrintBuffer = new OnPrintBuffer();
                                onPrintBuffer.index = jobIndex.get();
                                internalCallback.sdkCallback(onPrintBuffer);
                            }
                        }
                        // Waits up to 2 s; an empty poll returns to the top so that interrupt and
                        // state are checked again, and each skipped finished page can add another
                        // 2 s.
                        PagePrintTask pagePrintTask = pageTaskQueue.poll(2, TimeUnit.SECONDS);
                        if (pagePrintTask == null) {
                            continue;
                        }
                        while (pagePrintTask != null && pagePrintTask.isFinish()) {
                            pagePrintTask = pageTaskQueue.poll(2, TimeUnit.SECONDS);
                        }
                        if (pagePrintTask == null) {
                            continue;
                        }

                        printerSource.createPrintTask().commitData(pagePrintTask, "", "");
                        PrintLog.logDebug(PrintController.class.getSimpleName(), "execute", "commitData finish    pagePrintTask.isFinish():" + pagePrintTask.isFinish()+"taskSize:" + pageTaskQueue.size());
                        // An unfinished page goes back to the head, so it is sent again on the
                        // next pass before any newer one.
                        if (!pagePrintTask.isFinish()) {
                            pageTaskQueue.addFirst(pagePrintTask);
                        }
                    } while (true);
                } catch (Exception e) {
                    // An interrupt from shutdownNow during poll or wait lands here and ends the
                    // loop.
                    printExecutor = null;
                }
                PrintLog.logDebug(PrintController.class.getSimpleName(), "waitDataCommit#run", "exit print loop");
            }
        });
    }

    /**
     * Callback-driven loop: it runs the same reset plus clearing dataRequesting and creates new
     * print and data executors. It then wires a BasePrinter to a PendingTaskCallback, sends the
     * job start on this thread and runs startPrinting on the print thread.
     */
    public void startDataCommitLoop(int val) {
        printType = val;
        PrintLog.logDebug(PrintController.class.getSimpleName(), "waitDataCommitNew", "start waitDataCommitNew");
        //重置任务号
        jobIndex.set(1);
        //清除图片缓存
        pageTaskQueue.clear();

        dataRequesting = false;
        if (printExecutor != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
            if (dataExecutor != null) {
                dataExecutor.shutdownNow();
            }
            printExecutor.shutdownNow();
            while (!printExecutor.isShutdown()) {
                SystemClock.sleep(10);
            }
        }
        printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
        dataExecutor = ThreadUtil.getSingleThreadPool("AppData-" + UUID.randomUUID());
        BasePrinter basePrinter;
        try {
            // If the provider's task is not a BasePrinter, the method returns with both new
            // executors idle and printState unchanged.
            basePrinter = (BasePrinter) printerSource.createPrintTask();
        } catch (Exception e) {
            return;
        }
        printState = 1;
        basePrinter.setNeedDataCallback(new PendingTaskCallback(this, basePrinter));
        startPrinterJob();
        PrintLog.logInfo(TAG,"waitDataCommitNew","outputStrem:"+basePrinter.inputStream+"    outputStrem2:"+((StreamPrinter) printerSource.createPrintTask()).inputStream);
        printExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    basePrinter.startPrinting();
                } catch (Exception e) {
                    e.printStackTrace();
                    printExecutor = null;
                    PrintLog.logDebug(TAG, "waitDataCommitNew#run", "Exception:" + e.getMessage());
                }
                PrintLog.logDebug(TAG, "waitDataCommitNew#run", "exit print loop");

            }
        });
    }

    public void startPrinterJob() {
        printerSource.createPrintTask().startJob(internalCallback, inputStream, outputStream);
    }

    /**
     * Sends the end of job first, then sets state 3 so the loops and NeedAppDataTask leave, shuts
     * down both executors and clears the fields. It returns what endJob reported.
     */
    public boolean endPrint() {
        PrintLog.logDebug(TAG, "endPrint", "begin");
        boolean isSuccess = printerSource.createPrintTask().endJob(outputStream, inputStream);
        printState = 3;
        if (printExecutor != null) {
            printExecutor.shutdownNow();
            while (!printExecutor.isShutdown()) {
                SystemClock.sleep(10);
            }
        }
        if (dataExecutor != null) {
            dataExecutor.shutdownNow();
            while (!dataExecutor.isShutdown()) {
                SystemClock.sleep(10);
            }
        }
        if (dataExecutor != null) dataExecutor = null;
        printExecutor = null;
        return isSuccess;
    }

    public boolean pausePrint() {
        PrintLog.logDebug(TAG, "pausePrint", "begin");
        OnPrintPause onPrintPause = new OnPrintPause(false);
        // Only a printing (1) or errored (4) job can pause; in any other state the app gets
        // OnPrintPause(false) through internalCallback and false is returned.
        if (printState != 1 && printState != 4) {
            //返回false
            if(internalCallback!= null){
                internalCallback.sdkCallback(onPrintPause);
            }
            PrintLog.logDebug(TAG, "pausePrint", "end1");
            return false;
        }
        // State becomes 2 before the pause command, so the polling loop blocks on lock at its next
        // check. A PrinterException from the command is only logged, and true is still returned.
        printState = 2;
        try {
            printerSource.createPrintTask().pause(inputStream, outputStream);
        } catch (JCPrinter.PrinterException e) {
            PrintLog.logException(JCPrinter.class.getSimpleName(), "pausePrint", e);
        }
        PrintLog.logDebug(TAG, "pausePrint", "end2");
        return true;
    }

    public void resumePrint() {
        PrintLog.logDebug(TAG, "resumePrint", "begin");
        OnPrintResume onPrintResume = new OnPrintResume(false);
        //未暂停状态，直接回调
        if (printState != 2) {
            // In any state other than paused, the app just gets OnPrintResume(false).
            internalCallback.sdkCallback(onPrintResume);
            PrintLog.logDebug(TAG, "resumePrint", "end");
            return;
        }
        // State goes to 1 before notify, so the woken loop's while check lets it continue; notify
        // wakes only a single waiter.
        printState = 1;
        printerSource.createPrintTask().resume(inputStream, outputStream);
        synchronized (lock) {
            lock.notify();
        }
        PrintLog.logDebug(TAG, "resumePrint", "end");
    }

    public boolean cancelPrint(){
        PrintLog.logDebug(TAG, "cancelPrint", "begin：");
        // No provider, or a job already cancelled, counts as success without sending anything.
        if (printerSource == null || printState == 3) {
            return true;
        }
        // State 3 during cancelJob tells the loops to quit. The finally block resets it to 0 even
        // when cancelJob throws, and in that case cancelState stays false.
        printState = 3;
        boolean cancelState = false;
        try {
            cancelState = printerSource.createPrintTask().cancelJob(outputStream, inputStream);
        } catch (JCPrinter.PrinterException e) {
            PrintLog.logException(JCPrinter.class.getSimpleName(), "cancelPrint", e);
        } finally {
            printState = 0;
        }
        // Releases a loop paused on lock, which then sees state 0 and exits.
        synchronized (lock) {
            lock.notify();
        }
        if (printExecutor != null) {
            // The data executor is shut down only when a print executor exists, and only the print
            // executor field is cleared afterwards.
            if (dataExecutor != null) {
                dataExecutor.shutdownNow();
            }
            printExecutor.shutdownNow();
            while (!printExecutor.isShutdown()) {
                SystemClock.sleep(10);
                printExecutor.shutdownNow();
            }
        }

        printExecutor = null;
        PrintLog.logDebug(TAG, "cancelPrint", "end");
        return cancelState;
    }
}
