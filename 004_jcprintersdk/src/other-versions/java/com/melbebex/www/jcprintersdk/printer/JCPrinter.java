/*
 * Connects an Android app to label printers over Bluetooth or WiFi, works out the model, builds a
 * matching PrinterDriver and runs print jobs through the inner PrintTaskQueue.
 * openPrinterByAddress2 picks a path from the Bluetooth device name: XinbeiPrinter, DetongPrinter,
 * WifiPrinter, or a generic BluetoothConnection. openWifiPrinter opens a WifiConnection. Both
 * generic paths go through checkPrinterConnect, which runs the handshake, reads type and status,
 * picks the driver and starts a heartbeat. A job then runs in order: startJob2 sets label type,
 * print mode and density and starts a queue worker; commitData2 or commitBitmap feed pages;
 * endPrint or cancelPrint stop the worker. State is shared through the static printerType,
 * connectMode, printerInfo and heartbeatTask and the volatile printState the worker loops poll,
 * while PrintStateManager activity is switched off around most command exchanges.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.PrinterProtocol;
import com.melbebex.www.jcprintersdk.WifiPrinter;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.PrinterDriver771;
import com.melbebex.www.jcprintersdk.XinbeiPrintJob;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.PrinterDriver775;
import com.melbebex.www.jcprintersdk.WifiPrintJob;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.PrinterDriver;
import com.melbebex.www.jcprintersdk.BluetoothConnection;
import com.melbebex.www.jcprintersdk.PrinterDriver768;
import com.melbebex.www.jcprintersdk.WifiConnection;
import com.melbebex.www.jcprintersdk.PrintStateManager;
import com.melbebex.www.jcprintersdk.PrinterDriver1792;
import com.melbebex.www.jcprintersdk.HeartbeatTask;
import com.melbebex.www.jcprintersdk.PrinterDriver3584;
import com.melbebex.www.jcprintersdk.PrinterDriver4096;
import com.melbebex.www.jcprintersdk.PrinterDriver2816;
import com.melbebex.www.jcprintersdk.DebugLog;
import com.melbebex.www.jcprintersdk.PrinterDriver4608;
import com.melbebex.www.jcprintersdk.PrinterDriver2049;
import com.melbebex.www.jcprintersdk.DetongPrintJob;
import com.melbebex.www.jcprintersdk.PrinterDriver256;
import com.melbebex.www.jcprintersdk.AbstractPrintTask;
import com.melbebex.www.jcprintersdk.PrinterDriver260;
import com.melbebex.www.jcprintersdk.PrinterDriver272;
import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.PrinterDriver5120;
import com.melbebex.www.jcprintersdk.NewProtocolDriver;
import com.melbebex.www.jcprintersdk.PrintSession;
import com.melbebex.www.jcprintersdk.PrinterDriver2560;
import com.melbebex.www.jcprintersdk.DoubleColorPrintJob;
import com.melbebex.www.jcprintersdk.PrinterDriver2304;
import com.melbebex.www.jcprintersdk.LabelPrintJob;
import com.melbebex.www.jcprintersdk.PrinterDriver512;
import com.melbebex.www.jcprintersdk.DetongPrinter;
import com.melbebex.www.jcprintersdk.PrinterDriver513;
import com.melbebex.www.jcprintersdk.PrinterDriver3840;
import com.melbebex.www.jcprintersdk.PrinterDriver4352;
import com.melbebex.www.jcprintersdk.PrinterDriver1025;
import com.melbebex.www.jcprintersdk.XinbeiPrinter;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.WifiSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印实现类
 *
 */
public class JCPrinter {

    /**
     * 连接模式（0：蓝牙，1：WiFi）
     */
    public static int connectMode = 0;
    /**
     * 心跳任务
     */
    public static HeartbeatTask heartbeatTask;
    /**
     * 打印机连接对象
     */
    public volatile PrinterConnection connection;
    /**
     * 当前连接打印机类型（99：德通，52993：B3系列，53249：新北洋）
     */
    public static volatile int printerType = -1;
    /**
     * 当前连接打印机颜色支持
     * index--->color
     * 0---->单色
     * 1---->红色
     * 2---->黄色
     * 3---->绿色
     * 4---->蓝色
     * 5---->灰色
     * 6---->橙色
     * 7---->紫色
     */
    public volatile int[] colorSupport = new int[]{1, 0, 0, 0, 0, 0, 0, 0};
    /**
     * 打印机配置信息
     */
    public ConfigBean configBean;
    /**
     * 当前连接打印机信息
     */
    public static PrinterInfo printerInfo = new PrinterInfo();
    /**
     * 打印机操作接口
     */
    public volatile PrinterDriver printerDriver;
    /**
     * 打印机连接回调监听
     */
    public Callback callback;
    /**
     * 主线程Handler(用作IO线程回调到主线程打印状态)
     */
    public final Handler callbackHandler;
    /**
     * 打印状态(0：空闲---可以开始打印，1：占线---不可以开始打印，2：打印暂停，3：结束/取消，4：出错)
     */
    public volatile int printState = 0;
    /**
     * 当前标签类型
     */
    public int labelType;
    public PrintCallback printCallback;   // 打印回调
    /**
     * Main-looper handler used only by keepConnectionInBackground to run its lifecycle cleanup one
     * second later.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The single queue of this printer; the outer endPrint and cancelPrint delegate to it and then
     * force printState back to 0.
     */
    public final PrintTaskQueue taskQueue = new PrintTaskQueue();
    /**
     * Set only after checkPrinterConnect returns 0 in openPrinterByAddress2; a repeat call for the
     * same address within 3000 ms of this time may take the fast reuse path.
     */
    public long lastConnectTime = 0L;
    /**
     * Cleared by closeByType, close and resetState, and compared with the requested MAC to decide
     * whether an open connection can be reused.
     */
    public String address = "";
    /**
     * Executor of the current job's worker; waitDataCommit and waitDataCommitNew replace it,
     * endPrint and cancelPrint shut it down and set it to null, and an error callback may shut it
     * down too.
     */
    public ExecutorService printExecutor = null;
    /**
     * Set through setApplication; when present, isConnected2 lets connection.isReady decide, and
     * openWifiPrinter refuses to connect without it.
     */
    public Application application;
    /**
     * Only the adapter STATE_OFF case does anything: the receiver unregisters itself and closes
     * the connection if Bluetooth is the current mode; every exception in onReceive is swallowed
     * so a broadcast can never crash the app.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (extra == BluetoothAdapter.STATE_OFF) {
                        // Unregistering here means a later Bluetooth connect has to register the
                        // receiver again, which openPrinterByAddress2 does after each connect
                        // attempt.
                        context.unregisterReceiver(bluetoothReceiver);
                        if (connection != null) {
                            if (connectMode == 0) {
                                connection.close();
                            }
                        }
                        DebugLog.error(JCPrinter.class.getSimpleName(), "onReceive", "收到关闭蓝牙广播");
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * 构造函数-初始化
     */
    public JCPrinter(Callback callback) {
        // Nothing touches hardware here; setApplication must be called before WiFi connections and
        // before the isReady check can be used.
        this.callback = callback;
        // Listener callbacks raised on IO threads are posted through this main-looper handler so
        // they run on the UI thread.
        this.callbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 队列控制打印类
     */
    public class PrintTaskQueue {

        /**
         * Pages waiting to be sent; the worker takes from the head and pushes an unfinished page
         * back with addFirst so it is resent before any later page.
         */
        private final LinkedBlockingDeque<PagePrintTask> pendingTasks = new LinkedBlockingDeque<>();
        /**
         * Monitor a paused worker waits on; waitDataCommit wakes all waiters and cancelPrint wakes
         * one.
         */
        private final Object lock = new Object();
        /**
         * Numbers pages for the current job: waitDataCommit resets it to 1 and each committed page
         * takes the current value, so after three commits it holds 4, the value passed to
         * onBufferFree as the next page.
         */
        private final AtomicInteger pageIndex = new AtomicInteger();
        /**
         * Listener handed to the driver's job; it turns driver error codes into listener calls,
         * sending the high byte of the code, so 1540 becomes 6, with state 2 for a retryable error
         * and 3 for one that ends the job.
         */
        private final PrintCallback queueCallback = new PrintCallback() {
            public void onError(int errorCode) {
                DebugLog.error(PrintTaskQueue.class.getSimpleName(), "onError", "error code " + Integer.toHexString(errorCode));
                // Setting 4 first makes commitDataArray stop taking further pages while the error
                // is handled.
                printState = 4;
                if (PrinterProtocol.errorClassifier.isRetryableError(errorCode)) {
                    // cancelPrint sets the state to 3 and then back to 0 in its finally block, so
                    // after a retryable error the queue is idle and can start again.
                    PrintTaskQueue.this.cancelPrint();
                    // 通知出现错误，可继续接收数据进行重试操作
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // State 2 tells the listener it may resubmit data to retry, unlike the
                            // state 3 sent for an error that ends the job.
                            printCallback.onError(errorCode >> 8, 2);
                        }
                    });
                } else {
                    // Errors the classifier marks as ignored do not send a cancel to the printer,
                    // but the local job still ends below.
                    if (!PrinterProtocol.errorClassifier.isIgnoredError(errorCode)) {
                        PrintTaskQueue.this.cancelPrint();
                    }
                    printState = 0;
                    if (printExecutor != null) {
                        // shutdownNow interrupts the worker's poll or wait, which ends its loop
                        // through the exception handler.
                        printExecutor.shutdownNow();
                    }
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            printCallback.onError(errorCode >> 8, 3);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, int state) {

            }

            // These three methods forward straight to the listener that startJob2 stored in
            // printCallback.
            public void onBufferFree(int currentPage, int totalPrintQuantity) {
                printCallback.onBufferFree(currentPage, totalPrintQuantity);
            }

            public void onProgress(int currentPrintQuantity, int totalPrintQuantity, HashMap<String, Object> printJobInfo) {
                printCallback.onProgress(currentPrintQuantity, totalPrintQuantity, printJobInfo);
            }

            public void onCancelJob(boolean success) {
                printCallback.onCancelJob(success);
            }
        };

        public PrintTaskQueue() {
        }

        /**
         * 提交打印数据
         *
         * @param printData 每页图片打印信息
         * @param infoData  每页图片处理信息(JSON格式)
         * @param rfidData  RFID标签数据
         */
        public void commitDataArray(@NonNull String[] printData, @NonNull String[] infoData, @NonNull String[] rfidData) {
            // Pages are queued in array order; arrays of unequal length are dropped silently, and
            // the loop stops early once the state is 4 or 3 or the driver is gone, so pages
            // already queued stay in the queue.
            DebugLog.debug(JCPrinter.class.getSimpleName(), "commitData", "进入commitData " + printData);
            if (printData.length != infoData.length) {
                return;
            }
            for (int i = 0; i < printData.length; i++) {
                if (printState == 4 || printState == 3 || printerDriver == null) {
                    break;
                }
                // The driver's job turns the page string and its JSON info into its own page
                // object, using the labelType last stored by setLabelType2 or startJob2.
                Object printDate = printerDriver.getJob().generatePageData(printData[i], infoData[i], labelType);
                // getPrintQuantity yields 0 for malformed info, but such info then fails the parse
                // just below, so the page is never queued.
                PagePrintTask pagePrintTask = new PagePrintTask(pageIndex.getAndAdd(1), printDate, getPrintQuantity(infoData[i]));
                try {
                    JSONObject jb = new JSONObject(infoData[i]);
                    JSONObject imageInfo = jb.getJSONObject("printerImageProcessingInfo");
                    // The width is read only to check that it exists: a missing width throws
                    // JSONException and rejects the page with 1540, even though only the height is
                    // kept.
                    imageInfo.getInt("width");
                    pagePrintTask.height =  imageInfo.getInt("height");
                }catch (JSONException e){
                    // An error here returns from the whole batch; the pages before it are already
                    // queued, and queueCallback moves the job into its error handling.
                    queueCallback.onError(1540);
                    return;
                }catch (NullPointerException e){
                    queueCallback.onError(1540);
                    return;
                }

                // 解析RFID数据
                if(isRfidWritable()&& rfidData.length!=0){
                    try {
                        DebugLog.debug(JCPrinter.class.getSimpleName(), "commitData","epc: "+rfidData[i]);
                        pagePrintTask.rfidData = ByteUtil.convertRFIDStringToBytes(rfidData[i]);
                    } catch (NumberFormatException e) {
                        // A string that convertRFIDStringToBytes rejects with
                        // NumberFormatException is reported as 1543 and stops the batch.
                        queueCallback.onError(1543);
                        return;
                    }
                }


                try {
                    DebugLog.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + pagePrintTask);
                    // The deque is created without a capacity bound, so add is not limited by
                    // size; any exception is only logged and that page is lost.
                    pendingTasks.add(pagePrintTask);
                } catch (Exception e) {
                    DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "commitData", e);
                }
            }
        }

        /**
         * 提交打印Bitmap数据
         *
         * @param printData   每页图片
         * @param width       每页图片宽度
         * @param height      每页图片高度
         * @param printSum    每页图片打印份数
         * @param rfidDataStr RFID标签数据
         */
        public void commitBitmap(int index, Bitmap printData, float width, float height, int printSum, int gap, int margin, int printDir, int printMode, String rfidDataStr) {
            // A null bitmap is ignored without an error; the state check that only accepts pages
            // during a job is done by the outer commitBitmap.
            if (printData == null) {
                return;
            }

            // The driver's job builds the page from the bitmap and its layout arguments; unlike
            // the string path, nothing is parsed from JSON.
            Object printDate = printerDriver.getJob().generatePageData(index, printData, width, height, printSum, gap, margin, printDir, printMode);
            PagePrintTask pagePrintTask = new PagePrintTask(pageIndex.getAndAdd(1), printDate, printSum);

            // The page height comes from the argument here, while commitDataArray reads it from
            // the info JSON.
            pagePrintTask.height = height;

            // 解析RFID数据
            if(isRfidWritable()){
                // A null or empty EPC string just skips RFID for this page, even on a printer that
                // can write RFID.
                if (rfidDataStr != null && rfidDataStr.length()!=0) {
                    try {
                        DebugLog.debug(JCPrinter.class.getSimpleName(), "commitData","epc: "+rfidDataStr);
                        pagePrintTask.rfidData = ByteUtil.convertRFIDStringToBytes(rfidDataStr);
                    } catch (NumberFormatException e) {
                        queueCallback.onError(1543);
                        return;
                    }
                }
            }
            try {
                DebugLog.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + pagePrintTask);
                pendingTasks.add(pagePrintTask);
            } catch (Exception e) {
                DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "commitData", e);
            }

        }

        /**
         * 开始等待提交数据
         */
        public void waitDataCommit() {
            // Starts the polling worker used when the driver's reset mode is below 2; startJob2
            // calls startPrintJob right after it.
            DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "waitDataCommit", "start waitDataCommit");
            // Page numbering restarts at 1 and leftover pages of an earlier job are dropped before
            // the new worker starts.
            pageIndex.set(1); // 重置索引
            pendingTasks.clear();
            if (printExecutor != null) {
                // A worker paused in lock.wait is woken first so it can see the interrupt from
                // shutdownNow; the loop then waits in 10 ms steps until the old executor reports
                // shutdown.
                synchronized (lock) {
                    lock.notifyAll();
                }
                printExecutor.shutdownNow();
                while (!printExecutor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            // The random UUID gives each job's pool a distinct name.
            printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            // Captured so that the worker, after an exception, clears printExecutor only if it
            // still holds this job's executor and not a newer one.
            final ExecutorService jobExecutor = printExecutor;
            // 初始化一个线程池来根据打印的页数提交指令数据
            printExecutor.execute(new Runnable() {

                public void run() {
                    PagePrintTask pagePrintTask;
                    try {
                        // The loop runs until shutdownNow interrupts it or printState becomes 0 or
                        // 3; states 1, 2 and 4 keep it running.
                        while (!Thread.currentThread().isInterrupted()) {
                            // 如果暂停了打印，阻塞线程
                            if (printState == 2) {
                                synchronized (PrintTaskQueue.this.lock) {
                                    // A paused worker blocks here until waitDataCommit or
                                    // cancelPrint notifies the lock; when it wakes, the state
                                    // checks below are made again.
                                    PrintTaskQueue.this.lock.wait();
                                }
                            }
                            DebugLog.info("JCPrinter", "startJob", "判断printState：" + printState);
                            // 判读当前打印正常才继续打印，否则退出循环
                            if (printState != 0 && printState != 3) {
                                // 如果任务队列不足4张，则从回调中放入新数据
                                synchronized (PrintTaskQueue.this.lock) {
                                    // With 4 or fewer pages queued the listener is asked for more
                                    // on each pass; for example, 2 pages queued and pageIndex 5
                                    // give onBufferFree(5, 4). Each empty 2-second poll also
                                    // causes one more request.
                                    if (pendingTasks.size() <= 4 && printState != 3) {
                                        printCallback.onBufferFree(pageIndex.get(), 4);
                                    }
                                }
                                // 等待新数据的到来
                                pagePrintTask = pendingTasks.poll(2L, TimeUnit.SECONDS);
                                if (pagePrintTask == null) {
                                    continue;
                                }
                                // 跳过已打印完成的页
                                while (pagePrintTask != null && pagePrintTask.isFinished()) {
                                    pagePrintTask = pendingTasks.poll(2L, TimeUnit.SECONDS);
                                }
                                if (pagePrintTask == null) {
                                    continue;
                                }
                                // 提交待打印页指令
                                printerDriver.getJob().commitData(pagePrintTask, getSoftwareVersion(), getHardwareVersion());
                                DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "execute", "commitData finish    pagePrintTask.isFinish():" + pagePrintTask.isFinished() + "taskSize:" + pendingTasks.size());
                                if (!pagePrintTask.isFinished()) {
                                    // A page the driver did not finish goes back to the head of
                                    // the queue so that it is resent next and page order is kept.
                                    pendingTasks.addFirst(pagePrintTask);
                                }
                                continue;
                            }
                            break;
                        }
                    } catch (Exception e) {
                        // The interrupt from shutdownNow arrives here as an InterruptedException
                        // from poll or wait, so this is also the normal exit after a shutdown.
                        e.printStackTrace();
                        // After an exception the field is cleared if it still holds this job's
                        // executor, so the next job builds a fresh one without trying to shut this
                        // one down.
                        if (printExecutor == jobExecutor) printExecutor = null;
                    }
                    DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "waitDataCommit#run", "exit print loop");
                }
            });
        }

        /**
         * 采用新的协议进行通讯
         */
        public void waitDataCommitNew() {
            // Starts the job for drivers whose reset mode is 2 or more: instead of a polling loop,
            // the PrintSession asks for each page through NeedDataCallBack, and runLoop reads the
            // printer's replies. This method calls startPrintJob itself.
            DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "waitDataCommitNew", "start waitDataCommitNew");
            pageIndex.set(1); // 重置索引
            pendingTasks.clear();
            if (printExecutor != null) {
                synchronized (lock) {
                    lock.notifyAll();
                }
                printExecutor.shutdownNow();
                while (!printExecutor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            final ExecutorService jobExecutor = printExecutor;
            final PrintSession active;
            try {
                // If the driver's job is not a PrintSession the cast throws and the method returns
                // without starting the job, while the executor created above stays assigned.
                active = (PrintSession) printerDriver.getJob();
            } catch (Exception e) {
                return;
            }
            NeedDataCallBack dc = new NeedDataCallBack() {
                // 出错后需要重新发送的页
                ArrayList<PagePrintTask> pages = new ArrayList<>();

                @Override
                public void need() {

                    // Each request for data is handled as a task on the current printExecutor.
                    printExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Same rule as the polling worker: the listener is asked for more
                            // pages whenever 4 or fewer are queued and the job is not cancelled.
                            if (pendingTasks.size() <= 4 && printState != 3) {
                                printCallback.onBufferFree(pageIndex.get(), 4);
                            }
                            PagePrintTask page = null;
                            try {
                                DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "need()", "pageTaskQueue.size:" + pendingTasks.size() + pages.size());
                                // Failed pages are resent first, in page order, one per request.
                                if (pages.size() > 0) {
                                    page = pages.get(0);
                                    pages.remove(0);
                                    active.feedPage(page);
                                    return;
                                }
                                // Waits at most five 2-second polls, about 10 seconds, for a new
                                // page and stops early if the job has ended (state 0) or been
                                // cancelled (state 3); after five empty polls, page is still null
                                // when it is passed to feedPage.
                                for (int i = 0; i < 5; i++) {
                                    if (printState == 0) {
                                        // 已结束
                                        return;
                                    }
                                    if (printState == 3) {
                                        // 取消打印结束执行
                                        return;
                                    }
                                    page = pendingTasks.poll(2L, TimeUnit.SECONDS);
                                    if (page != null) {
                                        break;
                                    }
                                }
                                active.feedPage(page);
                            } catch (Exception e) {
                                e.printStackTrace();
                                DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "need()", "error:" + e.getMessage());
                            }
                        }
                    });
                }

                @Override
                public synchronized void onError(ArrayList<PagePrintTask> errorPages) {
                    if (errorPages != null && errorPages.size() > 0) {
                        for (PagePrintTask page : errorPages) {
                            if (!pages.contains(page)) {
                                pages.add(page);
                                DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "need()  onError", "pagePrintTask:" + page.toString());
                            }
                        }
                        Collections.sort(pages, new Comparator<PagePrintTask>() {
                            @Override
                            public int compare(PagePrintTask o1, PagePrintTask o2) {
                                if (o1.getPageIndex() < o2.getPageIndex()) {
                                    return -1;
                                }
                                return 1;
                            }
                        });
                    }
                }
            };
            // The callback is set on the session before startPrintJob, so data requests raised
            // while the job starts already reach it.
            active.setNeedDataCallback(dc);
            startPrintJob();
            DebugLog.info("JCPrinter", "waitDataCommitNew", "outputStrem:" + active.outputStream + "    outputStrem2:" + ((AbstractPrintTask) printerDriver.getJob()).outputStream);
            // 为了接收执行结果，要开始监听input
            printExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // runLoop reads the printer's replies and returns or throws when the job
                        // stops; its exception clears printExecutor only if it is still this job's
                        // executor.
                        active.runLoop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (printExecutor == jobExecutor) printExecutor = null;
                        DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "waitDataCommitNew#run", "Exception:" + e.getMessage());
                    }
                    DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "waitDataCommitNew#run", "exit print loop");
                }
            });
        }

        /**
         * 开始打印
         */
        public void startPrintJob() {
            // Without a driver, the listener gets code 23 with state 2, called directly rather
            // than posted to the main thread.
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                return;
            }
            // The streams come from the current connection and are null when there is none;
            // queueCallback receives the job's progress and errors.
            printerDriver.getJob().startJob(queueCallback, getInputStreamOf(JCPrinter.this), getOutputStreamOf(JCPrinter.this));
        }

        /**
         * 结束打印--发送结束指令
         */
        public boolean endPrint() {
            // Sends the end command through the driver and then stops the worker; the outer
            // endPrint resets printState to 0 afterwards.
            DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "endPrint", "begin");
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                return false;
            }
            boolean isDone = printerDriver.getJob().endJob(getOutputStreamOf(JCPrinter.this), getInputStreamOf(JCPrinter.this), queueCallback);
            // State 3 makes both worker loops exit; endPrint does this after the driver's endJob
            // has returned.
            printState = 3;
            if (printExecutor != null) {
                printExecutor.shutdownNow();
                while (!printExecutor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            printExecutor = null;
            DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "endPrint", "end");
            return isDone;
        }

        /**
         * 取消打印
         */
        public boolean cancelPrint() {
            // Returns true at once when the state is already 3, for example while endPrint is
            // stopping the worker.
            DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "cancelPrint", "begin");
            if (printState == 3) {
                DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "cancelPrint", "end");
                return true;
            }
            // Without a driver the listener gets error 23 and a failed cancel through
            // onCancelJob(false).
            if (printerDriver == null) {
                if (printCallback != null) {
                    printCallback.onError(23, 2);
                }
                queueCallback.onCancelJob(false);
                return false;
            }
            // State 3 is set before the cancel command so the worker loops stop feeding pages
            // while it runs.
            printState = 3;
            boolean success = false;
            try {
                success = printerDriver.getJob().cancelJob(getOutputStreamOf(JCPrinter.this), getInputStreamOf(JCPrinter.this), queueCallback);
            } catch (PrinterException e) {
                DebugLog.debug(JCPrinter.class.getSimpleName(), "cancelPrint", e);
            } finally {
                // The finally block leaves the queue idle (state 0) and reports the result even
                // when cancelJob throws a PrinterException.
                printState = 0;
                queueCallback.onCancelJob(success);
            }
            synchronized (lock) {
                // Wakes a worker paused in lock.wait so that it can see the shutdown below.
                lock.notify();
            }
            if (printExecutor != null) {
                printExecutor.shutdownNow();
                while (!printExecutor.isShutdown()) {
                    SystemClock.sleep(10);
                }
            }
            printExecutor = null;
            DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "cancelPrint", "end");
            return success;
        }

        /**
         * 根据info解析出打印份数
         *
         * @param info 图片处理信息(JSON格式)
         * @return 打印份数，解析失败返回0
         */
        public final int getPrintQuantity(String info) {
            // Reads printerImageProcessingInfo.printQuantity, for example 3 from
            // {"printerImageProcessingInfo":{"printQuantity":3}}; a missing key or malformed JSON
            // gives 0.
            try {
                JSONObject jb = new JSONObject(info);
                JSONObject imageInfo = jb.getJSONObject("printerImageProcessingInfo");
                int printQty = imageInfo.getInt("printQuantity");
                return printQty;
            } catch (JSONException e) {
                // 异常直接返回0
                return 0;
            }
        }

    }

    /**
     * 读取打印机类型
     *
     * @param connectMode 连接模式
     * @return 打印机类型，-1为读取失败
     */
    public final int readPrinterType(int connectMode) {
        // Sends the type query over the open connection; a reply without the expected head gives
        // -1, and otherwise DataCheck.checkPrinterType decodes the type.
        OutputStream outputStream = connection.outputStream();
        InputStream inputStream = connection.inputStream();
        byte[] command = PrinterProtocol.printerTypeCommand;
        byte[] typeData = DataCheck.parseContainHeadData(DataSend.printerTypeGetterInstructionSend(outputStream, inputStream, command, 8, callback, false), command);
        if (typeData == null) {
            return -1;
        }
        return DataCheck.checkPrinterType(typeData);
    }

    /**
     * 检查打印机连接并根据打印机类型创建驱动
     *
     * @param connectMode 连接模式
     * @return 0成功，-1失败，-3打印机忙
     */
    public final int checkPrinterConnect(int connectMode) {
        // Handshake, type, status and driver setup for BluetoothConnection and WifiConnection
        // links. It returns 0 on success, -1 on failure and -3 when the printer is busy; a
        // firmware error reply still connects and is reported through onFirmErrors afterwards.
        int connectResult = -1;
        try {
            // With no usable link, printerType is reset to -1 and the listener is told about the
            // disconnect before anything is sent.
            if (!isConnected2()) {
                callback.onDisConnect();
                printerType = -1;
                return -1;
            }
            int protocolLevel = 0;
            // The reply to the connect request selects the protocol level: the three known replies
            // give levels 0, 1 and 2, the firmware error reply gives -4, a busy head gives -3, and
            // anything else leaves -1.
            byte[] connectProtocol = DataSend.getConnectProtocol(connection.outputStream(), connection.inputStream());
            if (DataCheck.isContainData(connectProtocol, PrinterProtocol.connectResponseV0)) {
                protocolLevel = 0;
                connectResult = 0;
            } else if (DataCheck.isContainData(connectProtocol, PrinterProtocol.connectResponseV1)) {
                connectResult = 0;
                protocolLevel = 1;
            } else if (DataCheck.isContainData(connectProtocol, PrinterProtocol.connectResponseV2)) {
                connectResult = 0;
                protocolLevel = 2;
            } else if (DataCheck.isContainData(connectProtocol, PrinterProtocol.firmwareErrorResponse)) {
                connectResult = -4;
            } else if (DataCheck.isContainDataHead(connectProtocol, PrinterProtocol.busyResponseHead, 8)) {
                connectResult = -3;
            }
            // A result of -4 goes on connecting like a success; -1 and -3 both drop the link, and
            // only -3 is returned as busy.
            if (connectResult != 0 && connectResult != -4) {
                if (connectResult == -1) {
                    disconnectOnFailure();
                    return -1;
                }
                DebugLog.info(JCPrinter.class.getSimpleName(), "checkPrinterConnect", "打印机忙碌-退出连接");
                disconnectOnFailure();
                return -3;
            }
            // Writes the static printerType; createPrinterDriver below switches on this value and
            // may replace it.
            printerType = readPrinterType(connectMode);
            if (printerType == -1) {
                disconnectOnFailure();
                return -1;
            }
            // The status buffer starts as 80 zero bytes and is only read from the printer at
            // protocol level 2 or above.
            byte[] statusData = new byte[80];
            int statusIndex = -1;
            int structureLevel = protocolLevel;
            if (protocolLevel >= 2) {
                statusData = DataSend.getPrinterStatusData(getOutputStream(), getInputStream());
                statusIndex = DataResloveUtil.getByteIndexOf(statusData, new byte[]{85, 85, -75});
                // A status block is used only when its header is found and its length byte, three
                // bytes after the header, is at least 13; a positive protocol version from it then
                // replaces the handshake level, so level 2 with version 4 leads to
                // NewProtocolDriver.
                if (statusIndex != -1 && statusData[statusIndex + 3] >= 13) {
                    if (ByteResolveUtil.resloveSupportColor(statusData, statusIndex) > 0) {
                        colorSupport[1] = 1;
                    }
                    int protocolVersion = ByteResolveUtil.resloveProtocolVersion(statusData, statusIndex);
                    if (protocolVersion > 0) {
                        structureLevel = protocolVersion;
                    }
                }
            }
            // Structure level 4 and above uses NewProtocolDriver whatever the type; lower levels
            // pick a driver by printerType.
            if (structureLevel >= 4) {
                printerDriver = new NewProtocolDriver(structureLevel);
            } else {
                printerDriver = createPrinterDriver(connectMode, structureLevel, callback);
            }
            // An unknown type leaves no driver, so the link is closed and -1 returned.
            if (printerDriver == null) {
                closeByType();
                callback.onDisConnect();
                return -1;
            }
            // From level 2 on, the session is tuned from the status block; any exception in this
            // block, including a failed cast, is only logged and the connection still succeeds.
            if (structureLevel >= 2) {
                try {
                    if (printerType == 775 && printerDriver instanceof PrinterDriver775) {
                        String softwareVersion = getSoftwareVersion();
                        ((PrinterDriver775) printerDriver).setSoftwareVersion(softwareVersion);
                    }
                    PrintSession session = (PrintSession) printerDriver.getJob();
                    byte statusLength = statusData[statusIndex + 3];
                    if (statusIndex != -1) {
                        // Cache and packet sizes are always taken when the status header was
                        // found; send packet length and interval need a length byte of at least
                        // 10, and the double-colour cache size needs red support.
                        session.setCacheParams(ByteResolveUtil.resloveSingleColorMaxCacheSize(statusData, statusIndex),
                                ByteResolveUtil.reslovePacketSize(statusData, statusIndex));
                        if (statusData[statusIndex + 3] >= 10) {
                            session.setPacketParams(ByteResolveUtil.resloveSendPacketLength(statusData, statusIndex),
                                    ByteResolveUtil.reslovePacketInterval(statusData, statusIndex));
                        }
                        if (colorSupport[1] > 0) {
                            int doubleColorCacheSize = ByteResolveUtil.resloveDoubleColorMaxCacheSize(statusData, statusIndex);
                            if (printerDriver.getJob() instanceof DoubleColorPrintJob) {
                                ((DoubleColorPrintJob) printerDriver.getJob()).setDoubleColorCacheSize(doubleColorCacheSize);
                            }
                        }
                    }
                    // WiFi连接时从状态数据中读取分包参数
                    if (connectMode == 1 && statusLength > 15) {
                        int firstLengthIndex = statusIndex + 20;
                        int firstLength = ByteUtil.byte2int(statusData[firstLengthIndex]);
                        int secondLength = ByteUtil.byte2int(statusData[firstLengthIndex + firstLength + 1]);
                        int offset = statusIndex + 19 + firstLength + 1 + secondLength;
                        session.setPacketParams((ByteUtil.byte2int(statusData[offset + 2]) << 8) + ByteUtil.byte2int(statusData[offset + 3]),
                                ByteUtil.byte2int(statusData[offset + 4]));
                    }
                    // From level 4 on, the config block is also read; a missing config header, or
                    // a config that cannot be parsed for NewProtocolDriver, closes the link and
                    // returns -1. resloveConfigColor then updates colorSupport from the config.
                    if (structureLevel >= 4) {
                        byte[] printerConfigData = DataSend.getPrinterConfigData(getOutputStream(), getInputStream());
                        int configIndex = DataResloveUtil.getByteIndexOf(printerConfigData, PrinterProtocol.printerConfigHead);
                        if (configIndex == -1) {
                            closeByType();
                            callback.onDisConnect();
                            return -1;
                        }
                        if (printerDriver instanceof NewProtocolDriver) {
                            if ((configBean = ByteResolveUtil.reslovePrinterConfig(printerConfigData, configIndex)) == null) {
                                closeByType();
                                callback.onDisConnect();
                                return -1;
                            }
                            ((NewProtocolDriver) printerDriver).setConfig(configBean);
                            ByteResolveUtil.resloveConfigColor(configBean, colorSupport);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.info("JCPrinter", "checkPrinterConnect", "set packet param error");
                }
            }
            printerInfo.refreshData();
            callback.onConnectSuccess(address, JCPrinter.connectMode);
            // Level 3 and above starts the heartbeat with the new command and the structure level;
            // lower levels go through startHeartbeat, which only starts one for the types it
            // lists.
            if (structureLevel >= 3) {
                startHeartbeatTask(connection, callback, PrinterProtocol.newHeartbeatCommand, printerType, connectMode, structureLevel);
            } else {
                startHeartbeat(connectMode, callback);
            }
            if (connectResult == -4) {
                callback.onFirmErrors();
            }
            return 0;
        } catch (PrinterException e) {
            callback.onDisConnect();
            return -1;
        }
    }

    /**
     * 创建打印机驱动
     *
     * @param connectMode    连接模式
     * @param structureLevel 指令数据版本
     * @return PrinterDriver 打印机对象驱动，不支持的类型返回null
     */
    public final PrinterDriver createPrinterDriver(int connectMode, int structureLevel, Callback callback) {
        // Exact type codes map to their drivers. Any other code is matched by family: printerType
        // >> 8 << 8 clears the low byte, so 777 becomes 768, and the static printerType is
        // rewritten to that family's type code. An unknown family returns null.
        PrinterDriver result = null;
        switch (printerType) {
            case 256:
            case 257:
            case 258:
                result = new PrinterDriver256(structureLevel);
                break;
            case 260:
            case 262:
                result = new PrinterDriver260(structureLevel);
                break;
            case 272:
                result = new PrinterDriver272(structureLevel);
                break;
            case 512:
            case 514:
            case 1536:
                result = new PrinterDriver512(structureLevel);
                break;
            case 513:
                result = new PrinterDriver513(structureLevel);
                break;
            case 768:
            case 769:
            case 770:
                result = new PrinterDriver768(structureLevel);
                break;
            case 771:
            case 772:
            case 776:
                result = new PrinterDriver771(structureLevel);
                break;
            case 775:
                result = new PrinterDriver775(structureLevel);
                break;
            case 1025:
                result = new PrinterDriver1025(structureLevel);
                break;
            case 1792:
                result = new PrinterDriver1792(structureLevel);
                break;
            case 2049:
            case 2050:
            case 2051:
            case 2052:
                result = new PrinterDriver2049(structureLevel);
                break;
            case 2304:
                result = new PrinterDriver2304((structureLevel));
                break;
            case 2560:
                result = new PrinterDriver2560(structureLevel);
                break;
            case 2816:
                result = new PrinterDriver2816(structureLevel);
                break;
            case 3584:
                result = new PrinterDriver3584(structureLevel);
                break;
            case 3840:
                result = new PrinterDriver3840(structureLevel);
                break;
            case 4096:
                result = new PrinterDriver4096(structureLevel);
                break;
            case 4352:
                result = new PrinterDriver4352(structureLevel);
                break;
            case 4608:
                result = new PrinterDriver4608(structureLevel);
                break;
            case 5120:
                result = new PrinterDriver5120(structureLevel);
                break;
            default:
                DebugLog.debug(PrintTaskQueue.class.getSimpleName(), "conn", "走默认配置");
                // 按高字节匹配系列
                switch (printerType >> 8 << 8) {
                    // The 768 family gets PrinterDriver775 and type 775 from level 2 on, and
                    // PrinterDriver771 with type 771 below that; the 256 family splits the same
                    // way between 260 and 256.
                    case 768:
                        if (structureLevel >= 2) {
                            printerType = 775;
                            result = new PrinterDriver775(structureLevel);
                        } else {
                            printerType = 771;
                            result = new PrinterDriver771(structureLevel);
                        }
                        break;
                    case 256:
                        if (structureLevel >= 2) {
                            printerType = 260;
                            result = new PrinterDriver260(structureLevel);
                        } else {
                            printerType = 256;
                            result = new PrinterDriver256(structureLevel);
                        }
                        break;
                    case 512:
                    case 1536:
                        printerType = 512;
                        result = new PrinterDriver512(structureLevel);
                        break;
                    case 1024:
                        printerType = 1025;
                        result = new PrinterDriver1025(structureLevel);
                        break;
                    case 1792:
                        printerType = 1792;
                        result = new PrinterDriver1792(structureLevel);
                        break;
                    case 2048:
                        printerType = 2049;
                        result = new PrinterDriver2049(structureLevel);
                        break;
                    case 2304:
                        printerType = 2304;
                        result = new PrinterDriver2304(structureLevel);
                        break;
                    case 2560:
                        printerType = 2560;
                        result = new PrinterDriver2560(structureLevel);
                        break;
                    // The 4096 family keeps type 4096 but is given PrinterDriver775, unlike an
                    // exact 4096, which gets PrinterDriver4096.
                    case 4096:
                        printerType = 4096;
                        result = new PrinterDriver775(structureLevel);
                        break;
                    case 2816:
                        printerType = 2816;
                        result = new PrinterDriver2816(structureLevel);
                        break;
                    case 4608:
                        printerType = 4608;
                        result = new PrinterDriver4608(structureLevel);
                        break;
                    case 3584:
                        printerType = 3584;
                        result = new PrinterDriver3584(structureLevel);
                        break;
                    case 5120:
                        printerType = 5120;
                        result = new PrinterDriver5120(structureLevel);
                        break;
                    case 3840:
                        printerType = 3840;
                        result = new PrinterDriver3840(structureLevel);
                        break;
                    case 4352:
                        printerType = 4352;
                        result = new PrinterDriver4352(structureLevel);
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * 开启心跳
     *
     * @param connectMode 连接模式
     * @param callback    打印机连接结果回调
     */
    public final void startHeartbeat(int connectMode, Callback callback) {
        // Only the type codes listed here get a heartbeat, using the old command and structure
        // level 0; any other type is left without one.
        switch (printerType) {
            case 256:
            case 257:
            case 258:
            case 260:
            case 262:
            case 272:
            case 512:
            case 513:
            case 514:
            case 768:
            case 769:
            case 770:
            case 771:
            case 772:
            case 774:
            case 775:
            case 776:
            case 1025:
            case 1536:
            case 1792:
            case 2049:
            case 2050:
            case 2051:
            case 2052:
            case 2304:
            case 2560:
            case 2816:
            case 3584:
            case 3840:
            case 4096:
            case 4352:
            case 4608:
            case 5120:
                startHeartbeatTask(connection, callback, PrinterProtocol.heartbeatCommand, printerType, connectMode, 0);
                break;
            default:
                break;
        }
    }

    /**
     * 开启心跳
     *
     * @param connection  连接对象
     * @param callback    回调接口
     * @param heartbeat   心跳指令
     * @param dType       打印机类型
     * @param connectMode 连接方式
     * @param structureLevel    打印机指令结构版本
     */
    public final void startHeartbeatTask(PrinterConnection connection, Callback callback, byte[] heartbeat, int dType, int connectMode, int structureLevel) {
        // The static task is replaced without being deactivated; the shared HeartStatus is reset,
        // the new task is marked active before it runs, and it is run on the pool returned by
        // ThreadUtil.getSingleThreadPool().
        if (heartbeatTask != null) {
            heartbeatTask = null;
        }
        PrinterProtocol.heartStatus = new HeartStatus();
        heartbeatTask = new HeartbeatTask(connection, callback, heartbeat, dType, connectMode, structureLevel);
        heartbeatTask.setActive(true);
        PrintStateManager.getInstance().setActivity(true);
        ThreadUtil.getSingleThreadPool().execute(heartbeatTask);
    }

    /**
     * 获取打印机连接状态
     *
     * @return 打印机连接状态
     */
    public final boolean isConnected2() {
        //1.检查socket状态
        if (connection == null) {
            return false;
        }
        if (!connection.isConnected() || connection.outputStream() == null || connection.inputStream() == null) {
            DebugLog.info(JCPrinter.class.getSimpleName(), "isInitForConnectSuccess", "socket连接状态为未连接");
            return false;
        }
        //2.socket状态正常,
        // 优先检查连接状态
        if (application != null) {
            return connection.isReady(application);
        }
        // 其次再检测其他的
        if (heartbeatTask != null) {
            return heartbeatTask.isActive();
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }

    /**
     * 输入流
     *
     * @return 输入流对象
     */
    public final InputStream getInputStream() {
        // Returns null rather than throwing when there is no connection; getOutputStream below
        // does the same.
        if (connection == null) {
            return null;
        }
        return connection.inputStream();
    }

    /**
     * 输出流
     *
     * @return 输出流
     */
    public final OutputStream getOutputStream() {
        if (connection == null) {
            return null;
        }
        return connection.outputStream();
    }

    /**
     * Static helpers the inner PrintTaskQueue uses to reach the current printer's streams.
     */
    public static InputStream getInputStreamOf(JCPrinter jcp) {
        return jcp.getInputStream();
    }

    public static OutputStream getOutputStreamOf(JCPrinter jcp) {
        return jcp.getOutputStream();
    }

    /**
     * The filter also lists discovery-started and ACL-disconnected, but the receiver acts only on
     * the adapter turning off.
     */
    public final void registerBluetoothReceiver(Application app) {
        IntentFilter intent = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        app.registerReceiver(bluetoothReceiver, intent);
    }

    /**
     * Refused with -3 in WiFi mode; PrintStateManager activity is off during the exchange and
     * restored in finally, and any exception, including a missing driver, gives -1.
     */
    synchronized public int configureBluetoothNetwork(String ssid, String pw) {
        try {
            if (connectMode == 1) {
                return -3;
            }
            PrintStateManager.getInstance().setActivity(false);
            return printerDriver.getConfigurator().setBluetoothDistributionNetwork(ssid, pw, connection.outputStream(), connection.inputStream(), null);
        } catch (Exception e) {
            return -1;
        } finally {
            PrintStateManager.getInstance().setActivity(true);
        }
    }

    /**
     * 获取Wifi配置
     *
     * @return 配置数据，失败返回"-1"
     */
    synchronized public String getWifiConfig2() {
        // Returns the driver's WiFi config string, or "-1" when any exception occurs; activity is
        // restored either way.
        try {
            PrintStateManager.getInstance().setActivity(false);
            String result = printerDriver.getInfoProvider().getWifiConfig(connection.outputStream(), connection.inputStream(), null);
            return result;
        } catch (Exception e) {
        } finally {
            PrintStateManager.getInstance().setActivity(true);
        }
        return "-1";
    }

    /**
     * 打印机初始化
     *
     * @param mac 蓝牙Mac地址
     * @return 0连接成功，其他失败
     */
    synchronized public int openPrinterByAddress2(String mac) {
        // Connects by Bluetooth MAC; the device name chooses the driver. Names starting with T2 or
        // BTP go to XinbeiPrinter; names such as B11-12345678 or U12-123456789 go to
        // DetongPrinter; names such as B3_1234 go to WifiPrinter; names matching the RF-BHS
        // pattern are refused; every other name uses the generic Bluetooth handshake.
        DebugLog.info("JCPrinter", "openPrinterByAddress", "外部调用");
        connectMode = 0;
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC string; discovery is
        // cancelled before connecting.
        BluetoothDevice device = mAdapter.getRemoteDevice(mac);
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
        device.getBondState();
        String name = device.getName();
        // A device without a cached name cannot be classified, so the call fails with -1.
        if (TextUtils.isEmpty(name)) {
            callback.onDisConnect();
            return -1;
        }
        // 德通打印机
        boolean isDTPrinter = Pattern.compile("^B[1]{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches()
                || Pattern.compile("^B[5][0][a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches()
                || Pattern.compile("^U\\d{2}[a-zA-Z]?-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches()
                || Pattern.compile("^[ST]\\d-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches()
                || Pattern.compile("^JC-M[9][0]-\\d{8,12}$", Pattern.CASE_INSENSITIVE).matcher(name).matches();

        // B3系列
        boolean isNewEnody = Pattern.compile("^B[3]_\\d{4,6}$", Pattern.CASE_INSENSITIVE).matcher(name).matches();
        //智能标签
        boolean isRFMatcher = Pattern.compile("^RF-BHS", Pattern.CASE_INSENSITIVE).matcher(name).matches();
        // 新北洋打印机
        boolean isXBPrinter = name.startsWith("T2") || name.startsWith("BTP") || name.startsWith("T2S");

        if (isXBPrinter) {
            address = mac;
            // When the last printer was also an XinbeiPrinter, the code waits one second after
            // closing it before connecting again.
            int lastPrinterType = printerType;
            closeByType();
            if (lastPrinterType == 53249) {
                SystemClock.sleep(1000);
            }
            printerDriver = new XinbeiPrinter(application, callback);
            address = mac;
            if (!((XinbeiPrinter) printerDriver).connectByAddress(address)) {
                // closeByType has already reset printerType to -1, so this close goes through
                // releaseConnection.
                closeByType();
                return -1;
            }
            printerType = 53249;
            address = mac;
            return 0;
        }
        // Any Throwable from the DetongPrinter connection is swallowed and counts as failure; the
        // lifecycle cleanup is scheduled whether the open succeeded or not.
        if (isDTPrinter) {
            closeByType();
            boolean flag = false;
            try {
                printerDriver = new DetongPrinter(callback);
                address = mac;
                flag = ((DetongPrinter) printerDriver).getDzPrinter().openPrinterByAddress(new IDzPrinter.PrinterAddress(address, IDzPrinter.AddressType.SPP));
            } catch (Throwable t) {
            }
            //当APP切在后台时不会断开打印机
            keepConnectionInBackground();
            // Type 99 is set before checking the result, so the closeByType on failure goes
            // through closePrinter2 and ends in resetState.
            printerType = 99;
            if (!flag) {
                printerDriver = null;
                closeByType();
                return -1;
            }
            printerType = 99;
            address = mac;
            return 0;
        }
        if (isNewEnody) {
            // When the current printer already reports ready, it is closed before the new
            // WifiPrinter connects; otherwise the new WifiPrinter connects straight away. Success
            // in either case reports onConnectSuccess with connect mode 0.
            if (connectPrinter() == 0) {
                closeByType();
                printerDriver = new WifiPrinter(application);
                if (((WifiPrinter) printerDriver).connect(mac)) {
                    address = mac;
                    printerType = 52993;
                    callback.onConnectSuccess(address, connectMode);
                    return 0;
                }
                printerDriver = null;
                closeByType();
                return -1;
            }
            printerDriver = new WifiPrinter(application);
            boolean connected = ((WifiPrinter) printerDriver).connect(mac);
            printerType = 52993;
            if (connected) {
                address = mac;
                printerType = 52993;
                callback.onConnectSuccess(address, connectMode);
                return 0;
            }
            printerDriver = null;
            closeByType();
            return -1;
        }
        if (isRFMatcher) {
            return -1;
        }
        // Fast path: the same address, a connected link, a last success under 3000 ms ago (for
        // example 1500 ms) and an existing heartbeat lead to a 2-second wait, after which the call
        // returns 0 if the heartbeat is active and PrintStateManager reports ready; otherwise it
        // reconnects fully.
        long diff = (System.currentTimeMillis() - lastConnectTime);
        boolean flag = diff < 3000;
        if (address != null && address.equals(mac) && connection != null && connection.isConnected() && flag && heartbeatTask != null) {
            try {
                Thread.sleep(2000);
                if (heartbeatTask.isActive() && PrintStateManager.getInstance().isReady()) {
                    DebugLog.info("JCPrinter", "openPrinterByAddress", "return 0");
                    return 0;
                }
            } catch (Exception e) {
            }
        }
        // A full reconnect starts from single-colour support and a closed link; printerType is set
        // to 256 only until checkPrinterConnect reads the real type.
        colorSupport = new int[]{1, 0, 0, 0, 0, 0, 0, 0};
        closeByType();
        address = mac;
        connection = new BluetoothConnection(mac);
        printerType = 256;
        if (connection.connect()) {
            // A one-second pause after the socket opens comes before the handshake in
            // checkPrinterConnect.
            SystemClock.sleep(1000);
            int result = checkPrinterConnect(0);
            if (result == 0) {
                lastConnectTime = System.currentTimeMillis();
            }
            // The receiver is registered after every connected attempt, whatever
            // checkPrinterConnect returned.
            if (application != null) {
                registerBluetoothReceiver(application);
            }
            return result;
        } else {
            // On a failed socket connect only the identity state is reset; the new
            // BluetoothConnection object stays in connection.
            resetState();
            callback.onDisConnect();
            return -1;
        }
    }

    /**
     * wifi连接打印机
     *
     * @param ip   wifi的ip地址
     * @param port wifi的port端口号
     * @return int 是否连接成功
     */
    public int openWifiPrinter(String ip, int port) {
        // Closes any earlier printer, switches to WiFi mode and records the IP; an empty IP or
        // missing Application fails with -1.
        closeByType();
        WifiConnection result;
        connectMode = 1;
        address = ip;
        if (TextUtils.isEmpty(ip) || application == null) {
            callback.onDisConnect();
            return -1;
        }
        // The connection is assigned before the WiFi checks, so it stays in place when WiFi is off
        // or the connect fails.
        connection = result = new WifiConnection(ip, port);

        // Only whether WiFi is switched on is checked here; reaching the printer is tested by
        // connect and the handshake.
        if (!WifiSupport.isOpenWifi(application)) {
            // 此处只需检查wifi
            callback.onDisConnect();
            return -1;
        }
        if (result.getSocket() != null && result.getSocket().isConnected()) {
            result.close();
        }

        if (!result.connect()) {
            callback.onDisConnect();
            return -1;
        }

        // From here the WiFi path shares the handshake, driver selection and heartbeat start with
        // the Bluetooth path.
        return checkPrinterConnect(1);
    }

    /**
     * 关闭打印机
     */
    public void close() {
        // Clears the address and stops the heartbeat, then closes by printer type; XinbeiPrinter
        // and DetongPrinter closes reset state without calling onDisConnect, while the WifiPrinter
        // and generic paths do call it.
        DebugLog.info("JCPrinter", "close", "外部调用");
        address = "";
        if (heartbeatTask != null) {
            heartbeatTask.setActive(false);
            heartbeatTask = null;
        }
        if (printerType == 53249) {
            if (printerDriver == null) {
                resetState();
                return;
            }
            DebugLog.info("JCPrinter", "close", "关闭新北洋打印机");
            // Only the XinbeiPrinter socket is closed here; an IOException is printed and the
            // state is reset anyway.
            if (((XinbeiPrinter) printerDriver).socketConnection != null) {
                try {
                    ((XinbeiPrinter) printerDriver).socketConnection.closeSocket();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            resetState();
            return;
        }
        if (printerType == 99) {
            if (printerDriver == null) {
                resetState();
                return;
            }
            DebugLog.info("JCPrinter", "close", "关闭德通打印机");
            try {
                if (((DetongPrinter) printerDriver).getDzPrinter().isPrinterOpened()) {
                    ((DetongPrinter) printerDriver).getDzPrinter().closePrinter();
                }
            } catch (Throwable t) {
            }
            resetState();
        } else if (printerType == 52993) {
            try {
                ((WifiPrinter) printerDriver).disconnect();
            } catch (Exception e) {
            }
            resetState();
            callback.onDisConnect();
        } else {
            // The generic path closes the link if it is open and drops the driver but keeps the
            // connection object.
            if (connection == null) {
                resetState();
                callback.onDisConnect();
                return;
            }
            if (connection.isConnected()) {
                connection.close();
            }
            if (printerDriver != null) {
                printerDriver = null;
            }
            resetState();
            callback.onDisConnect();
        }
    }

    /**
     * 获取打印机连接状态
     *
     * @return 0为连接正常，-1为未连接
     */
    @RequiresApi(api = 5)
    public int connectPrinter() {
        //德通打印机
        if (printerType == 99) {
            if (isPrinterConnected()) {
                return 0;
            }
            return -1;
        }
        if (printerType == 52993) {
            if (isWifiPrinterReady()) {
                return 0;
            }
            return -1;
        }
        if (isConnected2()) {
            return DataSend.printerConnectInstructionSend(connection.outputStream(), connection.inputStream(), callback, false);
        }
        return -1;
    }


    /**
     * Unchecked exception that carries a numeric error code; checkPrinterConnect treats it as a
     * disconnect and cancelPrint logs it.
     */
    public static class PrinterException extends RuntimeException {

        public int errorCode;

        public PrinterException(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * 设置标签类型
     *
     * @param labelType 标签类型
     * @return int 设置状态(-1:设置失败)
     */
    public final int setLabelType2(int labelType) {
        // Stores the label type that commitDataArray uses, then sends it: DetongPrintJob and
        // WifiPrintJob set it directly, while other drivers first make sure the hardware and
        // software versions are cached, because setLabelType takes the software version from
        // printerInfo.
        this.labelType = labelType;
        if (printerType == 99) {
            return ((DetongPrintJob) printerDriver.getJob()).setLabelType(labelType);
        }
        if (printerType == 52993) {
            return ((WifiPrintJob) printerDriver.getJob()).setLabelType(labelType);
        }
        if (printerDriver != null && isConnected2()) {
            PrintStateManager.getInstance().setActivity(false);
            getHardwareVersion();
            getSoftwareVersion();
            int result;
            // Holding DataSend.sendDataLock keeps the label-type exchange from running at the same
            // time as another send that takes the same lock.
            synchronized (DataSend.sendDataLock) {
                result = printerDriver.getConfigurator().setLabelType(labelType,
                        printerInfo.getPrinterSoftwareVersion(),
                        connection.outputStream(),
                        connection.inputStream(), callback);
            }
            PrintStateManager.getInstance().setActivity(true);
            return result;
        } else {
            // Without a driver or connection the result is -1, which startJob2 treats as a reason
            // to send the wake-up command.
            PrintStateManager.getInstance().setActivity(true);
            return -1;
        }
    }

    /**
     * 是否是特殊打印机
     *
     * @return 德通、B3系列或新北洋打印机时为true
     */
    public final boolean isSpecialPrinter() {
        // Printers handled by DetongPrinter, WifiPrinter or XinbeiPrinter do not take the generic
        // mode, density and shutdown commands.
        return printerType == 99 || printerType == 52993 || printerType == 53249;
    }

    /**
     * 获取打印机相关信息
     *
     * @return 打印机信息
     */
    public final PrinterInfo getPrinterInformation2() {
        // Requires a driver and connection; getSoftwareVersion and getHardwareVersion call this
        // only after checking both.
        return printerDriver.getInfoProvider().getPrinterInformation(connection.outputStream(), connection.inputStream(), callback);
    }

    /**
     * 获取打印精度（每毫米点数）
     *
     * @return 每毫米点数，默认8
     */
    public float getDotsPerMm() {
        // DetongPrinter and AbstractPrintTask jobs report their own resolution; every other case,
        // including no driver, falls back to 8.0 dots per millimetre.
        if (printerType == 99) {
            if (printerDriver instanceof DetongPrinter) {
                return ((DetongPrintJob) printerDriver.getJob()).getDotsPerMm();
            }
        } else {
            if (printerType == 53249 || printerType == 52993) {
                return 8.0F;
            }
            if (printerDriver != null && printerDriver.getJob() instanceof AbstractPrintTask) {
                return ((AbstractPrintTask) printerDriver.getJob()).getDotsPerMm();
            }
        }
        return 8.0F;
    }

    /**
     * 设置打印模式
     *
     * @return -3不支持，-1未连接，其他为打印机返回结果
     */
    public int setPrintMode2(int mode) {
        // Returns -3 for the special printers and -1 without a live link; otherwise the printer's
        // answer comes back with activity paused during the exchange.
        if (isSpecialPrinter()) {
            return -3;
        }
        if (printerDriver == null || !isConnected2()) {
            // 未连接或连接中断
            return -1;
        }
        PrintStateManager.getInstance().setActivity(false);
        int result = printerDriver.getConfigurator().setPrintMode(mode, connection.outputStream(), connection.inputStream(), callback);
        PrintStateManager.getInstance().setActivity(true);
        return result;
    }

    /**
     * Any exception, including a driver whose info provider fails, is reported as not writable.
     */
    public boolean isRfidWritable() {
        try {
            if (printerDriver == null) {
                return false;
            }
            if (!isConnected2()) {
                return false;
            }
            return printerDriver.getInfoProvider().isPrinterSupportrWriteRfid();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 设置自动关机时间
     *
     * @param time 打印机自动关机时间
     * @return -3不支持，-1未连接，其他为打印机返回结果
     */
    public int setAutoShutDownTime2(int time) {
        // Same rules as setPrintMode2: -3 for special printers, -1 without a live link, otherwise
        // the printer's answer.
        if (isSpecialPrinter()) {
            return -3;
        }
        if (printerDriver == null || !isConnected2()) {
            // 未连接或连接中断
            return -1;
        }
        PrintStateManager.getInstance().setActivity(false);
        int result = printerDriver.getConfigurator().setPrinterAutoShutDownTime(time, connection.outputStream(), connection.inputStream(), callback);
        PrintStateManager.getInstance().setActivity(true);
        return result;
    }

    /**
     * 获取设备固件版本
     *
     * @return String 设备固件版本
     */
    public String getSoftwareVersion() {
        // A cached software version is kept unless it is "-1" or "-2", or it has no dot while the
        // hardware version is not "-3"; for example "1.2" is returned from the cache, while "3"
        // with hardware "1.0" is queried again.
        if (printerType == 52993) {
            return "-3";
        }
        //软件版本识别错误时重新识别
        if (!printerInfo.getPrinterSoftwareVersion().equals("-1") && !printerInfo.getPrinterSoftwareVersion().equals("-2")
                && (printerInfo.getPrinterSoftwareVersion().contains(".") || printerInfo.getPrinterHardwareVersion().equals("-3")) ) {
            return printerInfo.getPrinterSoftwareVersion();
        }
        if (printerType == 99) {
            if (connectPrinter() != 0) {
                printerInfo.setPrinterSoftwareVersion("-1");
                return printerInfo.getPrinterSoftwareVersion();
            }
            // For a DetongPrinter the version comes from its printer info, and an empty value is
            // stored as "-1".
            String result = ((DetongPrinter) printerDriver).getDzPrinter().getPrinterInfo().softwareVersion;
            printerInfo.setPrinterSoftwareVersion(TextUtils.isEmpty(result) ? "-1" : result);
        } else {
            if (printerDriver == null || !isConnected2()) {
                printerInfo.setPrinterSoftwareVersion("-1");
            } else {
                PrintStateManager.getInstance().setActivity(false);
                // 从打印机中获取信息
                PrinterInfo info = getPrinterInformation2();
                // When the full info query reports -3, the version is asked for on its own and
                // asked once more if the hardware version has a dot but the answer was "-3";
                // otherwise the whole info object is copied into printerInfo.
                if (info.getIsSupportGetPrinterInfo() == -3) {
                    String result = printerDriver.getInfoProvider().getPrinterSoftWareVersion(connection.outputStream(), connection.inputStream(), callback);
                    // 硬件版本有效而固件版本返回-3时重新获取一次
                    if(printerInfo.getPrinterHardwareVersion().contains(".") && result.equals("-3")){
                        result = printerDriver.getInfoProvider().getPrinterSoftWareVersion(connection.outputStream(), connection.inputStream(), callback);
                    }
                    printerInfo.setPrinterSoftwareVersion(result);
                } else {
                    printerInfo.setData(info);
                }
                PrintStateManager.getInstance().setActivity(true);
            }
        }
        return printerInfo.getPrinterSoftwareVersion();
    }

    /**
     * 获取设备硬件版本
     *
     * @return String 设备硬件版本
     */
    public String getHardwareVersion() {
        // Only a cached "-1" or "-2" triggers a query; any other cached hardware version, even one
        // without a dot, is returned as is.
        if (printerType == 52993) {
            return "-3";
        }
        if (printerInfo.getPrinterHardwareVersion().equals("-1") || printerInfo.getPrinterHardwareVersion().equals("-2")) {
            if (printerType == 99) {
                if (connectPrinter() != 0) {
                    printerInfo.setPrinterHardwareVersion("-1");
                    return printerInfo.getPrinterHardwareVersion();
                }
                if (printerDriver == null) {
                    return "-1";
                }
                String result = ((DetongPrinter) printerDriver).getDzPrinter().getPrinterInfo().deviceVersion;
                if (TextUtils.isEmpty(result)) {
                    printerInfo.setPrinterHardwareVersion("-1");
                    return printerInfo.getPrinterHardwareVersion();
                }
                printerInfo.setPrinterHardwareVersion(result);
            } else {
                if (printerDriver == null || !isConnected2()) {
                    printerInfo.setPrinterHardwareVersion("-1");
                } else {
                    PrintStateManager.getInstance().setActivity(false);
                    PrinterInfo info = getPrinterInformation2();
                    if (info.getIsSupportGetPrinterInfo() == -3) {
                        String result = printerDriver.getInfoProvider().getPrinterHardWareVersion(connection.outputStream(), connection.inputStream(), callback);
                        printerInfo.setPrinterHardwareVersion(result);
                    } else {
                        printerInfo.setData(info);
                    }
                    PrintStateManager.getInstance().setActivity(true);
                }
            }
        }
        return printerInfo.getPrinterHardwareVersion();
    }

    /**
     * 设置打印总次数
     *
     * @param number
     */
    public void setTotalQuantity(int number) {
        // Does nothing without a driver; otherwise the job records the total number of prints.
        if (printerDriver != null)
            printerDriver.getJob().setTotalQuantityOfPrints(number);
    }

    /**
     * 取消打印任务
     *
     * @return 是否取消成功
     */
    public boolean cancelPrint() {
        // Whatever the queue returns or throws, printState ends at 0 so a new job can start.
        try {
            if (taskQueue == null) {
                return false;
            }
            return taskQueue.cancelPrint();
        } finally {
            printState = 0;
        }
    }

    /**
     * 结束打印任务
     *
     * @return 是否结束成功
     */
    public boolean endPrint() {
        // Like cancelPrint, this always leaves printState at 0.
        try {
            if (taskQueue == null) {
                return false;
            }
            return taskQueue.endPrint();
        } finally {
            printState = 0;
        }
    }

    /**
     * 开始打印 设置为准备状态
     *
     * @param listener 打印过程状态回调监听
     */
    public void startJob2(int printDensity, int labelType, int printMode, boolean isSetPrintParams, int color, int verticalType, PrintCallback listener) {
        // Without a driver the job fails with 5888, which the listener receives as 23 with state
        // 3.
        if (printerDriver == null) {
            handleErrorCode(5888, listener);
            return;
        }
        DebugLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-进入方法:  density:" + printDensity + "  paperType:" + labelType + "  color:" + color + "  quality:" + verticalType);
        PrintStateManager.getInstance().setActivity(false);
        DebugLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + printState);
        // A job starts only from idle. A busy, paused or cancelling state reports 2304 and leaves
        // the running job's state alone.
        if (printState != 0) {
            DebugLog.info(JCPrinter.class.getSimpleName(), "startJob", "failed to start job cause of wrong state:" + printState);
            callbackHandler.post(new Runnable() {
                public void run() {
                    if (listener != null)
                        listener.onError(2304 >> 8, 3);
                }
            });
            return;
        }

        // printState becomes 1 and the listener is stored before any device command, so every
        // later failure through handleErrorCode returns the state to 0.
        printState = 1;
        printCallback = listener;

        int result;
        // DetongPrintJob and WifiPrintJob record the label type here, the XinbeiPrintJob path does
        // not, and setLabelType2 records it for the others.
        if (printerType == 99) {
            this.labelType = labelType;
            result = ((DetongPrintJob) printerDriver.getJob()).setLabelType(labelType);
        } else if (printerType == 52993) {
            this.labelType = labelType;
            result = ((WifiPrintJob) printerDriver.getJob()).setLabelType(labelType);
        } else if (printerType == 53249) {
            result = ((XinbeiPrintJob) printerDriver.getJob()).setLabelType(labelType);
        } else {
            try {
                result = setLabelType2(labelType);
            } catch (Exception e) {
                DebugLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + e.getMessage());
                handleErrorCode(5888, listener);
                return;
            }
            // After -1 the wake-up command is written and the link checked again: a failed write
            // or a lost link reports 5888, while a live link leaves result at -1, which the switch
            // below reports as 2304.
            if (result == -1) {
                // 发送唤醒指令后再检查连接
                try {
                    getOutputStream().write(PrinterProtocol.wakeUpCommand);
                } catch (Exception e) {
                    handleErrorCode(5888, listener);
                    return;
                }
                if (isConnected2()) {
                } else {
                    handleErrorCode(5888, listener);
                    return;
                }
            }
        }
        // Label type failures map to codes whose high bytes reach the listener: -4 to 4352 (17),
        // -3 to 4096 (16), and -2 or -1 to 2304 (9).
        switch (result) {
            case -4:
                handleErrorCode(4352, listener);
                return;
            case -3:
                handleErrorCode(4096, listener);
                return;
            case -2:
            case -1:
                handleErrorCode(2304, listener);
                return;
        }
        // DetongPrinter and WifiPrinter skip the print mode step; XinbeiPrinter's true or false
        // becomes 0 or -1; other drivers use setPrintMode2, where -3 maps to 7936 (31), -1 to 4608
        // (18) and -2 to 2304.
        if (printerType == 99) {
            result = 0;
        } else if (printerType == 52993) {
            result = 0;
        } else if (printerType == 53249) {
            if (!((XinbeiPrinter) printerDriver).setPrintMode(printMode)) {
                result = -1;
            } else {
                result = 0;
            }
        }
        else {
            result = setPrintMode2(printMode);
        }
        switch (result) {
            case -3:
                handleErrorCode(7936, listener);
                return;
            case -1:
                handleErrorCode(4608, listener);
                return;
            case -2:
                handleErrorCode(2304, listener);
                return;
        }

        PrintStateManager.getInstance().setActivity(false);

        // Density is sent only when isSetPrintParams is true; the generic path passes the cached
        // hardware version to the configurator.
        if (isSetPrintParams) {
            if (printerType == 99) {
                ((DetongPrintJob) printerDriver.getJob()).setPrintDensity(printDensity);
                result = 0;
            } else if (printerType == 52993) {
                ((WifiPrinter)printerDriver).setDensity(printDensity);
                result = 0;
            } else if (printerType == 53249) {
                result = ((XinbeiPrintJob) printerDriver.getJob()).setPrintDensity(printDensity);
            } else {
                result = printerDriver.getConfigurator().setPrinterDensity(printerInfo.getPrinterHardwareVersion(), printDensity, connection.outputStream(), connection.inputStream(), callback);
            }
        } else {
            result = 0;
        }
        // Density results -4 and -3 call the listener directly with 19 or 30 and the current
        // state, and the job goes on; only -2 and -1 stop it with 2304.
        switch (result) {
            case -4:
                listener.onError(19, printState);
                break;
            case -3:
                listener.onError(30, printState);
                break;
            case -2:
            case -1:
                handleErrorCode(2304, listener);
                return;
        }

        // The driver's reset mode picks the queue protocol: 2 and above use waitDataCommitNew, and
        // every other value uses the polling worker followed by startPrintJob.
        int calibrateMode = printerDriver.getResetMode();
        // 多色打印设置（单色打印默认为0）
        if (printerDriver.getJob() instanceof DoubleColorPrintJob) {
            // A colour index outside the table, or one the printer does not support, falls back to
            // 0; for example colour 1 becomes 0 while colorSupport[1] is still 0.
            if (color >= colorSupport.length || colorSupport[color] != 1) {
                // 不支持的颜色，按单色打印
                DebugLog.info("JCPrinter", "startJob","不支持的颜色打印设置为单色打印color:"+color);
                color = 0;
            }
            ((DoubleColorPrintJob)printerDriver.getJob()).setColor(color);
        }

        if (printerDriver.getJob() instanceof LabelPrintJob) {
            // For LabelPrintJob drivers the gap height comes from the first element of the
            // printer's reply, when there is one, and the vertical type is passed as the quality.
            int[] heightAndGap = DataSend.getPrinterChinkHeight(getOutputStream(), getInputStream());
            if (heightAndGap != null) {
                ((LabelPrintJob) printerDriver.getJob()).setChinkHeight(heightAndGap[0]);
            }
            ((LabelPrintJob) printerDriver.getJob()).setQuality(verticalType);
        }

        switch (calibrateMode) {
            case 0:
                taskQueue.waitDataCommit();
                taskQueue.startPrintJob();
                break;
            case 1:
                taskQueue.waitDataCommit();
                taskQueue.startPrintJob();
                break;
            default:
                if (calibrateMode >= 2) {
                    taskQueue.waitDataCommitNew();
                }else {
                    taskQueue.waitDataCommit();
                    taskQueue.startPrintJob();
                }
                break;
        }
    }

    /**
     * 提交打印数据(根据数组批量提交每页数据)
     *
     * @param printData 打印数据组
     * @param infoData  打印信息字符串组
     * @param rfidData  RFID写入数据组
     */
    public void commitData2(List<String> printData, List<String> infoData, List<String> rfidData) {
        // Pages are accepted only during a job (state 1) or a pause (state 2). Empty lists are
        // ignored; a page/info size mismatch, or a non-empty RFID list of a different size,
        // reports 6 (1541 >> 8) with state 0 and queues nothing.
        DebugLog.debug(JCPrinter.class.getSimpleName(), "commitData", "print size " + printData.size());
        if (printState == 2) {
            DebugLog.debug(JCPrinter.class.getSimpleName(), "commitData", "点击了pause正在提交数据");
        } else if (printState != 1) {
            return;
        }
        int errcode = 0;
        if (printData.isEmpty() || infoData.isEmpty()) {
            return;
        }
        if (printData.size() != infoData.size()) {
            errcode = 1541;
            if (printCallback != null) {
                printCallback.onError(6, 0);
            }
        }
        if(!rfidData.isEmpty() && printData.size() != rfidData.size()){
            errcode = 1541;
            if (printCallback != null) {
                printCallback.onError(6, 0);
            }
        }

        if (errcode != 0) {
            return;
        }
        String[] printDataArray = printData.toArray(new String[0]);
        String[] infoArray = infoData.toArray(new String[0]);
        String[] rfidArray = rfidData.toArray(new String[0]);
        taskQueue.commitDataArray(printDataArray, infoArray,rfidArray);
    }

    /**
     * 提交打印Bitmap数据(根据独立参数提交每页数据)
     *
     * @param printData   打印数据
     * @param width       宽度
     * @param height      高度
     * @param printSum    打印数量
     * @param rfidDataStr RFID写入数据
     */
    public void commitBitmap(int index, Bitmap printData, float width, float height, int printSum, int gap, int margin, int printDir, int printMode, String rfidDataStr) {
        // Uses the same rule as commitData2: pages are accepted in states 1 and 2 only, and a null
        // bitmap is ignored.
        DebugLog.debug(JCPrinter.class.getSimpleName(), "commitData", "");
        if (printState == 2) {
        } else if (printState != 1) {
            return;
        }
        if (printData == null) {
            return;
        }
        taskQueue.commitBitmap(index, printData, width, height, printSum, gap, margin, printDir, printMode,rfidDataStr);
    }

    /**
     * 恢复打印状态
     */
    public void resetPrintState() {
        // Only the state flag is cleared; a running worker or executor is left as it is.
        this.printState = 0;
    }

    /**
     * 处理错误信息回调
     * @param errorCode 要传递的错误码
     * @param listener 回调对象
     */
    public final void handleErrorCode(int errorCode, PrintCallback listener) {
        // printState returns to 0 at once, while the listener call is posted to the main thread
        // with the code's high byte and state 3, so 4608 arrives as 18.
        DebugLog.debug(JCPrinter.class.getSimpleName(), "handleErrorCode", errorCode);
        printState = 0;
        callbackHandler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onError(errorCode >> 8, 3);
                }
            }
        });
    }

    /**
     * A null Application is refused with false and the previous one is kept.
     */
    public boolean setApplication(Application application) {
        if (application == null) {
            return false;
        }
        this.application = application;
        return true;
    }

    /**
     * Only status 3 counts as ready; a driver that is not a WifiPrinter, or a null one, throws
     * inside the try and gives false.
     */
    public final boolean isWifiPrinterReady() {
        try {
            return (((WifiPrinter) printerDriver).getStatus()) == 3;
        } catch (Exception re) {
        }
        return false;
    }

    /**
     * 重新设置打印机状态
     */
    public final void resetState() {
        // Clears the printer's identity and capabilities but neither closes the link nor drops the
        // driver; callers that need that use releaseConnection or close.
        address = "";
        printerInfo.refreshData();
        printerType = -1;
        colorSupport = new int[]{1, 0, 0, 0, 0, 0, 0, 0};
        configBean = null;
    }

    /**
     * 断开连接后，清除状态
     */
    public final void disconnectOnFailure() {
        // Does nothing when the link is already down; otherwise it closes it and reports the
        // disconnect, keeping printerType and the connection object.
        if (!connection.isConnected()) {
            return;
        }
        connection.close();
        printerInfo.refreshData();
        callback.onDisConnect();
    }

    /**
     * 根据类型关闭
     */
    public final void closeByType() {
        // The close path follows the current printerType, so this must run before printerType is
        // overwritten for a new printer.
        address = "";
        if (printerType == 99) {
            closePrinter2(true);
        } else if (printerType == 52993) {
            closeWifiPrinter();
        } else if (printerType == 53249) {
            closeRemotePrinter();
        } else {
            releaseConnection();
        }
    }

    /**
     * Full teardown for generic links: stops the heartbeat, closes and releases the connection,
     * drops the driver and resets identity state.
     */
    public final void releaseConnection() {
        if (heartbeatTask != null) {
            heartbeatTask.setActive(false);
            heartbeatTask = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (printerDriver != null) {
            printerDriver = null;
        }
        resetState();
    }

    /**
     * 关闭新北洋打印机连接
     */
    public final void closeRemotePrinter() {
        // Any Throwable, including a failed cast when the driver is another type or null, is
        // swallowed; state is reset either way.
        try {
            ((XinbeiPrinter) printerDriver).disconnect();
        } catch (Throwable t) {
        }
        resetState();
    }

    /**
     * 关闭B3系列打印机连接
     */
    public final void closeWifiPrinter() {
        // Same pattern as closeRemotePrinter, but for WifiPrinter.
        try {
            ((WifiPrinter) printerDriver).disconnect();
        } catch (Throwable t) {
        }
        resetState();
    }

    /**
     * 关闭德通打印机连接
     */
    public final void closePrinter2(boolean repAll) {
        // When repAll is true, the driver's callback is cleared before the printer is closed;
        // failures are swallowed and state is reset either way.
        try {
            if (((DetongPrinter) printerDriver).getDzPrinter().isPrinterOpened()) {
                if (repAll) {
                    ((DetongPrinter) printerDriver).setCallback(null);
                }
                ((DetongPrinter) printerDriver).getDzPrinter().closePrinter();
            }
        } catch (Throwable t) {
        }
        resetState();
    }

    /**
     * 移除德通SDK注册的生命周期回调，使APP在后台时保持连接
     */
    public final boolean keepConnectionInBackground() {
        // After a one-second delay on the main looper, the current Application is found through
        // ActivityThread.currentApplication, and its private mActivityLifecycleCallbacks list is
        // read by reflection. Each entry whose canonical class name equals the fixed string is
        // unregistered. Entries with a null canonical name, such as anonymous classes, are
        // skipped, and any reflection failure is only logged. The method returns true at once,
        // before the cleanup runs.
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                    Class<?> mApplication = Class.forName("android.app.Application");
                    Field mActivityLifecycleCallbacks = mApplication.getDeclaredField("mActivityLifecycleCallbacks");
                    mActivityLifecycleCallbacks.setAccessible(true);
                    ArrayList<Application.ActivityLifecycleCallbacks> activityLifecycleCallbacks = (ArrayList<Application.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacks.get(app);
                    for (Application.ActivityLifecycleCallbacks callback : activityLifecycleCallbacks) {
                        if (callback.getClass().getCanonicalName() == null) {
                            continue;
                        }
                        if (callback.getClass().getCanonicalName().equals("com.syrovia.common.c")) {
                            DebugLog.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle success");
                            app.unregisterActivityLifecycleCallbacks(callback);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle failed "+e.getMessage());
                }
            }
        }, 1000);
        return true;
    }

    /**
     * 当前德通打印机是否连接中
     *
     * @return true 连接中，false 断开
     */
    public final boolean isPrinterConnected() {
        // Every state other than Disconnected and Connecting counts as connected; a null state, no
        // driver or any Throwable counts as not connected.
        if (printerDriver == null) {
            return false;
        }
        IDzPrinter.PrinterState state = null;
        try {
            state = ((DetongPrinter) printerDriver).getDzPrinter().getPrinterState();
            if (state == null) {
                return false;
            }
            if (state.equals(IDzPrinter.PrinterState.Disconnected)) {
                return false;
            }
            if (!state.equals(IDzPrinter.PrinterState.Connecting)) {
                return true;
            }
        } catch (Throwable t) {
            return false;
        }
        return false;
    }

}
