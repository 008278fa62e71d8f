/*
 * Connects to a Bluetooth label printer by one of three paths, chosen from the device name: a
 * DetongPrinter driver (type 99), a BluetoothPrinterDriver (type 52993), or a raw socket whose
 * type code is read from the printer and mapped to a per-model driver. It then runs print jobs and
 * settings commands over that connection. Pages go from the commit methods into PrintQueue's
 * deque, and a per-job single-thread executor feeds them to the driver's print task. Driver events
 * come back through PrintCallbackForwarder, which posts errors to the main looper. The printStatus
 * field is shared by the caller thread, the worker and the forwarder to start, pause, cancel and
 * stop jobs. Most settings methods return -3 for types 99 and 52993, and switch PrinterStatusFlag
 * off while they talk to the printer.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.AbstractPrinterFactory;
import com.melbebex.www.jcprintersdk.BitmapPrintJob;
import com.melbebex.www.jcprintersdk.BluetoothPrinterConnection;
import com.melbebex.www.jcprintersdk.BluetoothPrinterDriver;
import com.melbebex.www.jcprintersdk.DetongPrinter;
import com.melbebex.www.jcprintersdk.LpapiPrintTask;
import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.PrintLog;
import com.melbebex.www.jcprintersdk.PrintSessionRunnable;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.PrinterDriver1025;
import com.melbebex.www.jcprintersdk.PrinterDriver1792;
import com.melbebex.www.jcprintersdk.PrinterDriver2049;
import com.melbebex.www.jcprintersdk.PrinterDriver2304;
import com.melbebex.www.jcprintersdk.PrinterDriver256;
import com.melbebex.www.jcprintersdk.PrinterDriver2560;
import com.melbebex.www.jcprintersdk.PrinterDriver260;
import com.melbebex.www.jcprintersdk.PrinterDriver2816;
import com.melbebex.www.jcprintersdk.PrinterDriver3584;
import com.melbebex.www.jcprintersdk.PrinterDriver512;
import com.melbebex.www.jcprintersdk.PrinterDriver513;
import com.melbebex.www.jcprintersdk.PrinterDriver768;
import com.melbebex.www.jcprintersdk.PrinterDriver771;
import com.melbebex.www.jcprintersdk.PrinterDriver775;
import com.melbebex.www.jcprintersdk.PrinterStatusFlag;
import com.melbebex.www.jcprintersdk.ProtocolConstants;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.FileUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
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

public class JCPrinter {
	/**
	 * Bluetooth address of the current or pending connection. It is cleared on release, close and
	 * state reset, and connectByAddress compares it to decide whether a recent socket connection
	 * can be reused.
	 */
	public String connectAddress = "";
    public Application application;
    public Context context;
    public PrintCallback printCallback;
    public Callback connectCallback;
    /**
     * Set only on the socket connect path; its streams are what the settings queries and print
     * tasks of socket printers read and write.
     */
    public volatile PrinterConnection printerConnection;
    /**
     * Its class follows printerType: many methods cast it to DetongPrinter when the type is 99, or
     * to BluetoothPrinterDriver when it is 52993.
     */
    public volatile AbstractPrinterFactory printerDriver;
    // 99：德通打印机  52993：B3 SDK打印机  其余为蓝牙socket连接的打印机类型码
    public volatile static int printerType = -1;
    public volatile String printerName;
    public volatile String printerAddress = "-1";
    public volatile String printerSerialNumber = "-1";
    // 打印状态：0空闲 1打印中 2暂停 3结束或取消中 4出错
    public volatile int printStatus = 0;
    public final Handler mainHandler;
    /**
     * Executor of the current job. It is replaced on every start, and set to null by end, by
     * cancel, or by a worker failure when that worker still owns it.
     */
    public ExecutorService printExecutor = null;
    public static PrintSessionRunnable printSession;
    /**
     * Cache of version and capability data; the version getters query the printer only when the
     * cached value is "-1" or "-2".
     */
    public static PrinterInfo printerInfo = new PrinterInfo();
    public static volatile boolean connected = false;
    /**
     * Time of the last successful socket connection, which opens the 3000 ms reuse window in
     * connectByAddress.
     */
    public long lastConnectTime = 0L;
    /**
     * Last value passed to setLabelType, kept even when the printer rejected it; commitTasks
     * passes it to page generation.
     */
    public int labelType;
    public static float paperWidth = 8f;
    /**
     * True while the BluetoothPrinterDriver holds an open connection, so that release and close
     * disconnect it only once.
     */
    public static boolean hasSdkSession = false;

    public JCPrinter(Callback callback){
        this.connectCallback = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    //打印队列
    public final PrintQueue printQueue = new PrintQueue();

    /**
     * Bound to its JCPrinter and reads and writes the outer printStatus directly. It holds the
     * pending pages between the commit methods and the worker, and the lock the worker waits on
     * while paused.
     */
    public class PrintQueue {
            public final JCPrinter owner = JCPrinter.this;

            /**
             * Given to the driver's print task as its callback, so task events reach the caller
             * through the forwarder.
             */
            public final PrintCallback forwardCallback = new PrintCallbackForwarder(this);

            //打印任务缓冲队列
            public final LinkedBlockingDeque<PagePrintTask> taskQueue = new LinkedBlockingDeque<>();
            //同步器
            public final Object queueLock = new Object();
            //任务ID计数器
            public final AtomicInteger taskIdCounter = new AtomicInteger();

            /**
             * 提交图片数据生成打印任务
             */
            public void commitTasks(@NonNull String[] imageInfoList,@NonNull String[] sdkEditinfoList,@NonNull String[] rfidList) {
                // Images and edit infos must pair up one to one; a length mismatch is dropped
                // silently here, because commitPrintTasks reports it before calling.
                if (imageInfoList.length != sdkEditinfoList.length) {
                    return;
                }
                // Each pass builds one page and takes its id with getAndAdd, which returns the
                // value before the increment: after a start sets the counter to 1, the first page
                // gets id 1 and the counter becomes 2. An error or cancel status set mid-commit
                // stops the loop, and pages already added stay queued.
                for (int i = 0; i < imageInfoList.length; i++) {
                    // 判断打印状态
                    if (printStatus == 4 || printStatus == 3) {
                        break;
                    }
                    // The driver is read again for each page because release or close can null it
                    // from another thread.
                    if (getPrinterDriver(owner) == null) {
                        return;
                    }
                    //生成打印页
                    Object pageData = getPrinterDriver(owner).createPrintTask().generatePageData(
							imageInfoList[i],sdkEditinfoList[i],getLabelType2(owner));
                    //生成打印任务
                    PagePrintTask printTask = new PagePrintTask(taskIdCounter.getAndAdd(1), pageData, getPrintQuantity(sdkEditinfoList[i]));
                    // The edit info must hold printerImageProcessingInfo with integer width and
                    // height; width is read only to validate it. Any failure reports 1540 through
                    // the forwarder, which the caller sees as 6, and abandons the remaining pages.
                    try{
                        JSONObject jsonObject = new JSONObject(sdkEditinfoList[i]);
                        JSONObject editJsonObject = jsonObject.getJSONObject("printerImageProcessingInfo");
                        editJsonObject.getInt("width");
                        printTask.height = editJsonObject.getInt("height");
					}catch(JSONException | NullPointerException e){
                         forwardCallback.onError(1540);
                         return;
					}
					// RFID bytes are attached only when the printer can write them and a list was
					// given. rfidList is indexed in step with the images, so it must be at least
					// as long. A malformed string reports 1543, which the caller also sees as 6,
					// and stops the commit.
					if (isPrinterSupportWriteRfid() && rfidList.length !=0){
                        try {
                            printTask.rfidData = ByteUtil.convertRFIDStringToBytes(rfidList[i]);
                        }catch (NumberFormatException e){
                            forwardCallback.onError(1543);
                            return;
                        }
                    }
                    //提交任务
                    try {
                        PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + printTask);
                        // The deque is created without a capacity limit, so add does not block the
                        // committing thread.
                        taskQueue.add(printTask);
                    } catch (Exception e) {
                        PrintLog.debug(PrintQueue.class.getSimpleName(), "commitData", e);
                    }
                }
            }

			/**
			 * 提交bitmap生成打印任务
			 */
            public void commitBitmap(int index, Bitmap bitmap, int width, int height, int printQuantity, int marginTop, int marginLeft, int marginBottom, int marginRight, String rfid) {
                // Unlike commitTasks, width, height and quantity come from the arguments. A driver
                // is required, and commitBitmapTask checks the print status before calling.
                if (bitmap == null) {
                    return;
                }
                //生成打印页
                Object pageData = getPrinterDriver(owner).createPrintTask().generatePageData(index, bitmap, width, height, printQuantity, marginTop, marginLeft, marginBottom, marginRight);
                //生成打印任务
                PagePrintTask printTask = new PagePrintTask(taskIdCounter.getAndAdd(1), pageData, printQuantity);
				printTask.height = height;
                // A null or empty rfid leaves the page without RFID data.
                if (isPrinterSupportWriteRfid() && rfid !=null && rfid.length() != 0){
                    try {
                        PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData","epc: "+rfid);
                        printTask.rfidData = ByteUtil.convertRFIDStringToBytes(rfid);
                    }catch (NumberFormatException e){
                        forwardCallback.onError(1543);
                        return;
                    }
                }
                //提交任务
                try {
                    PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + printTask);
                    taskQueue.add(printTask);
                } catch (Exception e) {
                    PrintLog.debug(PrintQueue.class.getSimpleName(), "commitData", e);
                }
            }

            /**
             * 启动打印任务执行线程
             */
            public void startQueuedPrint() {
                //重置队列变量
                taskIdCounter.set(1);
                // Pages left from an earlier job are discarded, and ids restart at 1; the counter
                // is also the first value reported through onBufferFree.
                taskQueue.clear();
                // 关闭正在执行的任务
                if (getPrintExecutor(owner) != null) {
                    synchronized (queueLock) {
                        queueLock.notifyAll();
                    }
                    getPrintExecutor(owner).shutdownNow();
                    while (!getPrintExecutor(owner).isShutdown()) {
                        SystemClock.sleep(10);
                    }
                }
                //初始化任务执行线程
                final ExecutorService jobExecutor = setPrintExecutor(owner, ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID()));
                //执行线程
                getPrintExecutor(owner).execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // On each pass the worker blocks while the status is 2, leaves on 0 or
                            // 3, and otherwise (status 1 or 4) signals free buffer space, takes
                            // one page and hands it to the driver. An interrupt from shutdownNow
                            // ends the loop, either through this check or as an
                            // InterruptedException from wait or poll.
                            while (!Thread.currentThread().isInterrupted()) {
                                //判断执行状态
                                if (printStatus == 2) {
                                    synchronized (queueLock) {
                                        queueLock.wait();
                                    }
                                }
                                // A status of 0 breaks and 3 returns; both end the worker without
                                // touching the executor field.
                                if (printStatus == 0) {
                                    break;
                                } else if (printStatus == 3) {
                                    return;
                                } else {
                                    // 触发BUFFER_FREE回调
                                    synchronized (queueLock) {
										// Asks the caller for more pages whenever four or fewer
										// are waiting, passing the counter (the next id to assign)
										// and 4. The call runs on this worker thread, not on the
										// main looper. Example: after three committed pages the
										// counter is 4, so onBufferFree(4, 4) fires on each pass
										// until more than four pages are queued.
										if (taskQueue.size() <= 4 && printStatus != 3) {
											getPrintCallback(owner).onBufferFree(taskIdCounter.get(), 4);
										}
                                    }
                                    //取出打印任务执行
                                    PagePrintTask pagePrintTask = taskQueue.poll(2, TimeUnit.SECONDS);
                                    // A 2 s timeout with nothing queued just starts another pass,
                                    // so a status change is noticed within about that time.
                                    if (pagePrintTask == null) {
                                        continue;
                                    }
                                    // Pages already finished are dropped; each skip can wait up to
                                    // another 2 s.
                                    while (pagePrintTask != null && pagePrintTask.isFinish()) {
                                        pagePrintTask = taskQueue.poll(2, TimeUnit.SECONDS);
                                    }
                                    if (pagePrintTask == null) {
                                        continue;
                                    }
                                    // The versions come from the cache unless it holds "-1" or
                                    // "-2"; in that case they are queried from this worker thread.
                                    getPrinterDriver(owner).createPrintTask().commitData(pagePrintTask,
											getPrinterSoftwareVersion(), queryPrinterHardwareVersion());

                                    PrintLog.debug(PrintQueue.class.getSimpleName(), "execute", "commitData finish    pagePrintTask.isFinish():"+pagePrintTask.isFinish()+"taskSize:"+taskQueue.size());

                                    // An unfinished page goes back to the head of the deque, so it
                                    // is resumed before any newer page.
                                    if (!pagePrintTask.isFinish()) {
                                        taskQueue.addFirst(pagePrintTask);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Clearing the executor marks the worker as gone, if it still
                            // belongs to this job; the next start creates a fresh one.
                            if (getPrintExecutor(owner) == jobExecutor) setPrintExecutor(owner, null);
                        }
                    }
                });
            }


			/**
			 * V3协议使用此方法开始打印
			 */
			public void startV3Print() {
				//重置队列变量
				taskIdCounter.set(1);
				// Same reset, and the same shutdown of any earlier worker, as startQueuedPrint.
				// Here the executor only runs short callback jobs and the printPage call; there is
				// no polling loop.
				taskQueue.clear();
				// 关闭正在执行的任务
				if (getPrintExecutor(owner) != null) {
					synchronized (queueLock) {
						queueLock.notifyAll();
					}
					getPrintExecutor(owner).shutdownNow();
					while (!getPrintExecutor(owner).isShutdown()) {
						SystemClock.sleep(10);
					}
				}
				//初始化任务执行线程
				final ExecutorService jobExecutor = setPrintExecutor(owner, ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID()));
				// The driver's print task must be a ProtocolV3PrinterTask, which pulls pages
				// through need() instead of having them pushed to it.
				ProtocolV3PrinterTask printerTask = (ProtocolV3PrinterTask) getPrinterDriver(owner).createPrintTask();
				printerTask.setNeedDataCallBack(new NeedDataCallBack() {
					@Override
					public void need() {
						// Each request becomes one job on the executor. The job signals free
						// buffer space when four or fewer pages are waiting, then hands the task
						// the next page, or null if none arrives within 2 s.
						getPrintExecutor(owner).execute(() -> {
							//需要印页数据时触发BUFFER_FREE回调,通知用户添加任务
							if (taskQueue.size() <= 4 && printStatus != 3) {
								getPrintCallback(owner).onBufferFree(taskIdCounter.get(), 4);
							}
							try {
								PrintLog.debug(PrintQueue.class.getSimpleName(), "need()", "pageTaskQueue.size:" + taskQueue.size());
								printerTask.queuePage(taskQueue.poll(2, TimeUnit.SECONDS));
							} catch (Exception exception) {
								exception.printStackTrace();
								PrintLog.debug(PrintQueue.class.getSimpleName(), "need()", "error:"+exception.getMessage());
							}
						});
					}

					// Pages the task could not send are pushed back to the head in reverse order,
					// so they keep their original order; pages already queued are skipped.
					// Example: a list [5, 6] adds 6 and then 5, leaving 5 first.
					@Override
					public synchronized void onError(ArrayList<PagePrintTask> list1) {
						if (list1 != null && list1.size() > 0) {
							for (int i = list1.size() - 1; i >= 0; i--) {
								PagePrintTask pagePrintTask = list1.get(i);
								if (!taskQueue.contains(pagePrintTask)) {
									taskQueue.addFirst(pagePrintTask);
								}
							}
						}
					}
				});
				// The job-start command is sent before printPage is scheduled on the executor.
				startJob();
				getPrintExecutor(owner).execute(() -> {
					try {
						//开始打印
						printerTask.printPage();
					} catch (Exception e) {
						// Clears the executor only when it still belongs to this job.
						if (getPrintExecutor(owner) == jobExecutor) setPrintExecutor(owner, null);
					}
				});
			}

			/**
             * 开始打印任务
             */
            public void startJob() {
                // Without a driver, the caller's callback gets error 23 with status 2 directly on
                // this thread, not through the main looper.
                if (getPrinterDriver(owner) == null) {
                    if (getPrintCallback(owner) != null) {
                        getPrintCallback(owner).onError(23, 2);
                    }
                    return;
                }
                // The arguments here are callback, input, output; endJob and cancelJob take
                // output, input, callback.
                getPrinterDriver(owner).createPrintTask().startJob(forwardCallback, getPrinterInputStream(owner), getPrinterOutputStream(owner));
            }

            /**
             * 终止当前打印任务
             */
            public boolean endPrint() {
                PrintLog.debug(PrintQueue.class.getSimpleName(), "endPrint", "begin");
				// Without a driver it reports error 23 and onCancelJob(false), and returns false
				// without changing the status.
				if (getPrinterDriver(owner) == null) {
					if (getPrintCallback(owner) != null) {
                        getPrintCallback(owner).onError(23, 2);
                    }
                    forwardCallback.onCancelJob(false);
					return false;
                }
                boolean endJob = getPrinterDriver(owner).createPrintTask().endJob(getPrinterOutputStream(owner), getPrinterInputStream(owner), forwardCallback);
                // Status 3 makes the worker return and commitTasks stop; the public endPrint sets
                // the status to 0 once this returns.
                printStatus = 3;
                ExecutorService executor = getPrintExecutor(owner);
                if (executor != null) {
                    // shutdownNow interrupts the worker if it is blocked in wait or poll.
                    executor.shutdownNow();
                    while (!executor.isShutdown()) {
                        SystemClock.sleep(10);
                    }
                }
                setPrintExecutor(owner, null);
                PrintLog.debug(PrintQueue.class.getSimpleName(), "endPrint", "end");
                // onCancelJob(true) is reported even when endJob returned false; the return value
                // carries the real result.
                forwardCallback.onCancelJob(true);
				return endJob;
			}

            /**
             * 暂停打印
             */
            public boolean pausePrint() {
                PrintLog.debug(PrintQueue.class.getSimpleName(), "pausePrint", "begin");
                // Only status 1 or 4 can pause; 4 is allowed because the forwarder sets it just
                // before pausing on an error. Any other status reports onPause(false) straight to
                // the callback.
                if (printStatus != 1 && printStatus != 4) {
                    if (getPrintCallback(owner) != null) {
                        getPrintCallback(owner).onPause(false);
                    }
                    PrintLog.debug(PrintQueue.class.getSimpleName(), "pausePrint", "end1");
                    return false;
                }
                if (getPrinterDriver(owner) == null) {
                    if (getPrintCallback(owner) != null) {
                        getPrintCallback(owner).onError(23, 2);
                    }
					return false;
                }
                // Status 2 is set before the pause command, so the worker blocks on queueLock at
                // its next pass. A PrinterException from the command is only logged, and true is
                // still returned.
                printStatus = 2;
                try {
                    getPrinterDriver(owner).createPrintTask().pause(getPrinterInputStream(owner), getPrinterOutputStream(owner));
                } catch (PrinterException exception) {
                    PrintLog.debug(JCPrinter.class.getSimpleName(), "pausePrint", exception);
                }
                PrintLog.debug(PrintQueue.class.getSimpleName(), "pausePrint", "end2");
				return true;
			}

            /**
             * 取消打印
             */
            public boolean cancelPrint() {
                PrintLog.debug(PrintQueue.class.getSimpleName(), "cancelPrint", "begin");
				// When a cancel or end is already under way (status 3), this returns true at once
				// with no callback.
				if (printStatus == 3) {
					PrintLog.debug(PrintQueue.class.getSimpleName(), "cancelPrint", "end");
					return true;
				}
				if (getPrinterDriver(owner) == null) {
                    if (getPrintCallback(owner) != null) {
                        getPrintCallback(owner).onError(23, 2);
                    }
					forwardCallback.onCancelJob(false);
					return false;
				}
				// Status 3 is set first, so the worker returns and commitTasks stops while the
				// cancel command is sent. The finally block then sets 0 and reports the result,
				// which is false when the command throws.
				printStatus = 3;
				boolean cancelJob = false;
                try {
					cancelJob = getPrinterDriver(owner).createPrintTask().cancelJob(getPrinterOutputStream(owner),
							getPrinterInputStream(owner), forwardCallback);
                } catch (PrinterException exception) {
                    PrintLog.debug(JCPrinter.class.getSimpleName(), "cancelPrint", exception);
                } finally {
                    printStatus = 0;
                    forwardCallback.onCancelJob(cancelJob);
                }
                // Wakes a worker blocked while paused; with the status now 0 it breaks out of its
                // loop.
                synchronized (queueLock) {
                    queueLock.notify();
                }
                // Same shutdown as endPrint; the executor field is cleared afterwards.
                ExecutorService executor = getPrintExecutor(owner);
                if (executor != null) {
                    executor.shutdownNow();
                    while (!executor.isShutdown()) {
                        SystemClock.sleep(10);
                    }
                }
                setPrintExecutor(owner, null);
				return cancelJob;
			}

			/**
             * 读取打印份数
             */
            public final int getPrintQuantity(String encryptStr) {
                // Reads printerImageProcessingInfo.printQuantity from the edit-info JSON, and
                // returns 0 when the JSON or the key is missing or is not an integer.
                try {
                    JSONObject jsonObject = new JSONObject(encryptStr);
                    JSONObject editJsonObject = jsonObject.getJSONObject("printerImageProcessingInfo");
                    return editJsonObject.getInt("printQuantity");
                } catch (JSONException e) {
                    new StringBuilder().append("getPrintQuantity: ").append(e.getMessage());
                    return 0;
                }
            }

		}

    /**
     * Unchecked exception carrying a printer error code. The connect code catches it and reports a
     * disconnect; pause and cancel only log it.
     */
    public static class PrinterException extends RuntimeException {
        public int errorCode;

        public PrinterException(int errorCode) {
            super();
            this.errorCode = errorCode;
        }
    }


    /**
     * A separate main-looper handler, used only for the delayed lifecycle cleanup.
     */
    public final Handler delayHandler = new Handler(Looper.getMainLooper());

    /**
     * 移除德通SDK注册的activity生命周期回调
     */
    public final void removeActivityLifecycleHook() {
        // Runs 1000 ms later on the main looper, after the caller has opened the printer. It gets
        // the current Application through ActivityThread.currentApplication and reads its private
        // mActivityLifecycleCallbacks list by reflection. It then unregisters each callback whose
        // canonical class name equals the given string. Anonymous and local classes have a null
        // canonical name and are skipped. Any failure is logged and ignored.
        delayHandler.postDelayed(() -> {
            try {
                Application app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                Field mActivityLifecycleCallbacksField = Class.forName("android.app.Application")
                        .getDeclaredField("mActivityLifecycleCallbacks");
                mActivityLifecycleCallbacksField.setAccessible(true);
                ArrayList<Application.ActivityLifecycleCallbacks> callbacks =
                        (ArrayList<Application.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacksField.get(app);
                for (Application.ActivityLifecycleCallbacks callback : callbacks) {
                    if (callback.getClass().getCanonicalName() == null) {
                        continue;
                    }
                    if ("com.syrovia.common.c".equals(callback.getClass().getCanonicalName())) {
                        PrintLog.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle success");
                        app.unregisterActivityLifecycleCallbacks(callback);
                    }
                }
            } catch (Exception e) {
                LogFileUtils.e("JCPrinter", "remove DETONG sdk activity lifecycle failed " + e.getMessage());
            }
        }, 1000L);
    }

	/**
	 * 根据打印机名字获取打印机的类型码
	 */
	public final int getTypeByModelName(String modelName) {

		// Each pattern must match the whole name, case-sensitively: a model prefix, a hyphen, then
		// 8 to 12 digits.
		String typeS1 = "^S[1][a-zA-Z]?-\\d{8,12}$";
		String typeS2 = "^S[2][a-zA-Z]?-\\d{8,12}$";
		String typeS3 = "^S[3][a-zA-Z]?-\\d{8,12}$";
		String typeB50 = "^B[5][0][W]?-\\d{8,12}$";
		String typeB50_ = "^B[5][0]-\\d{8,12}$";
		String typeB11 = "^B[1]{2}[a-zA-Z]?-\\d{8,12}$";
		String typeT6 = "^[T][6]-\\d{8,12}$";
		String typeT7 = "^[T][7]-\\d{8,12}$";
		String typeT8 = "^[T][8]-\\d{8,12}$";
		String typeM90 = "^JC-M[9][0]-\\d{8,12}$";

		// A name that matches no pattern keeps the current printerType.
		int type = printerType;
		if (modelName.matches(typeS1)) {
			type = 51458;
		} else if (modelName.matches(typeS2)) {
			type = 51459;
		} else if (modelName.matches(typeS3)) {
			type = 51460;
		}else if (modelName.matches(typeB50_)){
			type = 51713;
		} else if (modelName.matches(typeB50)){
			type = 51714;
		}else if (modelName.matches(typeB11)){
			type = 51457;
		}else if (modelName.matches(typeT6)){
			type = 51715;
		}
		else if (modelName.matches(typeT7)){
			type = 51716;
		}
		else if (modelName.matches(typeT8)){
			type = 51717;
		}
		else if (modelName.matches(typeM90)){
			type = 51461;
		}
		return type;
	}

	/**
	 * 释放当前占用的打印机资源
	 */
	public final void releaseConnection() {
		// Drops the connection without calling onDisConnect, unlike closePrinter2;
		// connectByAddress uses it to clear an old connection before opening a new one.
		connectAddress = "";
		if (printerType == 99) {
			// For type 99 the driver's printer is closed if open, the driver is dropped, and the
			// identity fields are reset.
			ProtocolConstants.lpapiConnectState = 1;
			if (printerDriver == null) {
				printerType = -1;
				printerName = "";
				printerAddress = "-1";
				printerSerialNumber = "-1";
				return;
			}
			if (((DetongPrinter)printerDriver).getLpapi().isPrinterOpened()) {
				PrintLog.info("JCPrinter", "switchClose", "关闭德通打印机");
				((DetongPrinter)printerDriver).getLpapi().closePrinter();
			}
			printerDriver = null;
			printerType = -1;
			printerName = "";
			printerAddress = "-1";
			printerSerialNumber = "-1";
			return;
		}
		if (printerType == 52993){
			// Type 52993 disconnects only when a session was opened; the driver reference is kept.
			if (hasSdkSession) {
				((BluetoothPrinterDriver) printerDriver).disconnect();
				hasSdkSession = false;
			}
			printerType = -1;
			printerName = "";
			printerAddress = "-1";
			printerSerialNumber = "-1";
			return;
		}
		if (printerConnection == null) {
			clearConnectionState();
			return;
		}
		// Socket path: stop the heartbeat session first, then close the socket, drop the driver
		// and reset the shared state.
		if (printSession != null) {
			printSession.setRunning(false);
			printSession = null;
		}
		if (printerConnection.isConnected()) {
			printerConnection.close();
			printerConnection = null;
		}
		if (printerDriver != null) {
			printerDriver = null;
		}
		clearConnectionState();
    }

	/**
	 * 连接打印机处理
	 */
	public final int establishConnection() {
		// Returns 0 when connected, -3 when the reply matched CONNECT_REPLY_DOT's header, and -1
		// on any other failure, after closing the socket or reporting onDisConnect.
		int typeFlag = -1;
		int protocolFlag;
		byte[] queryPrinterData;
		try {
			if (!isConnectionAlive()) {
				connectCallback.onDisConnect();
				printerType = -1;
				return -1;
			}
			// protocolFlag stays 0 for the plain and J2 replies, and becomes 1 for V1 and 2 for
			// V2. It selects the driver variant and, at 2, the packet setup below.
			protocolFlag = 0;
            queryPrinterData = DataSend.getConnectData(printerConnection.getOutputStream(), printerConnection.getInputStream());
			if (DataCheck.isContainData(queryPrinterData, ProtocolConstants.CONNECT_REPLY_J)) {
				typeFlag = 0;
			} else if (DataCheck.isContainData(queryPrinterData, ProtocolConstants.CONNECT_REPLY_V1)) {
				typeFlag = 0;
				protocolFlag = 1;
			} else if (DataCheck.isContainData(queryPrinterData, ProtocolConstants.CONNECT_REPLY_V2)) {
				typeFlag = 0;
				protocolFlag = 2;
			} else if (DataCheck.isContainData(queryPrinterData, ProtocolConstants.CONNECT_REPLY_J2)) {
				typeFlag = -4;
			} else if (DataCheck.isContainDataHead(queryPrinterData, ProtocolConstants.CONNECT_REPLY_DOT, 8)) {
				typeFlag = -3;
			}
			// Only replies marked 0 or -4 go on; -4 goes on like a plain reply, with protocol 0.
			if (typeFlag != 0 && typeFlag != -4) {
				if (typeFlag == -1) {
					disconnectPrinter();
					return -1;
				}
				disconnectPrinter();
				return -3;
			}
			// The flag is cleared again if no type code comes back.
			connected = true;
			printerType = queryPrinterType();
			if (printerType == -1) {
				connected = false;
				disconnectPrinter();
				return -1;
			}
			// On its fallback path createPrinterDriver may rewrite printerType to a family code.
			printerDriver = createPrinterDriver(protocolFlag);
			if (printerDriver == null) {
				releaseConnection();
				connectCallback.onDisConnect();
				return -1;
			}
		} catch (PrinterException exception) {
			connectCallback.onDisConnect();
			return -1;
		}
		// For protocol 2 the status reply carries the packet geometry. After the three-byte
		// marker, bytes +6/+7 give the width in bits and +8/+9 the data height, high byte first.
		// When byte +3 is 10, bytes +10/+11 and +12 give a fixed send size. Example: +8 = 0x01 and
		// +9 = 0x20 give a height of 288.
		if (protocolFlag == 2) {
			try {
				ProtocolV3PrinterTask printerTask = (ProtocolV3PrinterTask) printerDriver.createPrintTask();
				int index;
				byte[] extraData = DataSend.getPrinterStatusData(getConnectionOutputStream(), getConnectionInputStream());
				byte[] bytes = new byte[]{(byte) '\u0055', (byte) '\u0055', (byte) '\u00b5'};
				index = DataResloveUtil.getByteIndexOf(extraData, bytes);
				if (index != -1) {
					int dataHeight = (extraData[index + 8] << 8) + ByteUtil.byte2int(extraData[index + 9]);
					int widthInBits = (extraData[index + 6] << 8) + ByteUtil.byte2int(extraData[index + 7]);
					printerTask.setPacketSizes(widthInBits, dataHeight);
					if (extraData[index + 3] == 10) {
						int fixWidth = (extraData[index + 10] << 8) + ByteUtil.byte2int(extraData[index + 11]);
						int fixHeight = (ByteUtil.byte2int(extraData[index + 12]));
						printerTask.setSendConfig(fixWidth, fixHeight);
					}
				}
			} catch (Exception exception) {
				// A failure here is only logged; the connection goes on without the packet sizes
				// being set.
				try {
					PrintLog.info("JCPrinter", "checkPrinterConnect", "set packet param error");
				} catch (PrinterException exception1) {
					connectCallback.onDisConnect();
					return -1;
				}
			}
		}
		try {
			// The cached printer info is refreshed before success is reported; the heartbeat
			// session starts last.
			printerInfo.refreshData();
			connectCallback.onConnectSuccess(connectAddress);
			startPrintSession(connectCallback);
		} catch (PrinterException exception) {
			connectCallback.onDisConnect();
			return -1;
		}
		return 0;
	}

    /**
     * 断开打印机连接
     */
    public final void disconnectPrinter() {
        // Expects printerConnection to be non-null. When the socket is already closed, only the
        // connected flag is cleared and no callback is made.
        if (!printerConnection.isConnected()) {
            connected = false;
            return;
        }
        printerConnection.close();
        printerInfo.refreshData();
        connected = false;
        context = null;
        connectCallback.onDisConnect();
	}

	/**
	 * 德通打印机是否正常可用
	 *
	 * @return true为正常可用
	 */
	public final boolean isBluetoothPrinterReady() {
		// Assumes the driver is a DetongPrinter, that is type 99. Ready means a known state other
		// than Disconnected or Connecting.
		if (printerDriver == null) {
			return false;
		}
		IDzPrinter.PrinterState state = ((DetongPrinter)printerDriver).getLpapi().getPrinterState();
		if (state == null) {
			return false;
		}
		return !state.equals(IDzPrinter.PrinterState.Disconnected) && !state.equals(IDzPrinter.PrinterState.Connecting);
	}

	/**
	 * B3 SDK打印机是否正常可用（连接状态为3）
	 *
	 * @return true为正常可用
	 */
	public final boolean isSdkPrinterReady() {
		// Assumes a non-null BluetoothPrinterDriver, that is type 52993.
		return ((BluetoothPrinterDriver) printerDriver).getConnectState() == 3;
	}

	/**
	 * 判断当前连接中的打印机是否可用
	 *
	 * @return true可用
	 */
	public final boolean isConnectionAlive() {
		// Checks in order: a connection with both streams; then the connection's own check when a
		// context is set; else whether the heartbeat session is alive; else only whether the
		// Bluetooth adapter is on.
		if (printerConnection == null) {
			return false;
		}
		if (!printerConnection.isConnected() || printerConnection.getOutputStream() == null || printerConnection.getInputStream() == null) {
            // A connection that has lost a stream clears the shared connected flag as a side
            // effect.
            connected = false;
            return false;
        }

        if (context != null) {
            return printerConnection.checkConnected(context);
        }
        if (printSession != null) {
            return printSession.isAlive();
        } else {
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
		}
	}

	/**
	 * 创建对应打印机的工厂
	 */
	public final AbstractPrinterFactory createPrinterDriver(int printerTypeFlag) {
		// Known type codes map straight to a driver; the flag passed on is the protocol flag from
		// establishConnection.
		switch (printerType) {
			case 256:
			case 257:
			case 258:
				return new PrinterDriver256(printerTypeFlag);
			case 260:
			case 262:
				return new PrinterDriver260(printerTypeFlag);
			case 512:
			case 1536:
				return new PrinterDriver512(printerTypeFlag);
			case 513:
				return new PrinterDriver513(printerTypeFlag);
			case 768:
			case 769:
				return new PrinterDriver768();
			case 771:
				return new PrinterDriver771(printerTypeFlag);
			case 775:
				return new PrinterDriver775(printerTypeFlag);
			case 1025:
				return new PrinterDriver1025(printerTypeFlag);
			case 1792:
				return new PrinterDriver1792(printerTypeFlag);
			case 2049:
			case 2050:
			case 2051:
			case 2052:
				return new PrinterDriver2049(printerTypeFlag);
			case 2304:
				return new PrinterDriver2304(printerTypeFlag);
			case 2560:
				return new PrinterDriver2560(printerTypeFlag);
			case 2816:
				return new PrinterDriver2816(printerTypeFlag);
			case 3584:
				return new PrinterDriver3584(printerTypeFlag);
			default:
				PrintLog.debug(PrintQueue.class.getSimpleName(), "conn", "走默认配置");
				// Unknown codes fall back by family: the low 8 bits are cleared and printerType is
				// rewritten to a known code. Example: 779 >> 8 << 8 = 768, which becomes 775 under
				// protocol 2 and 771 otherwise; 1030 becomes 1024 and maps to 512.
				int getPrinterTypeCode = printerType >> 8 << 8;
				if (getPrinterTypeCode == 768) {
					if (printerTypeFlag == 2) {
						printerType = 775;
						return new PrinterDriver775(printerTypeFlag);
					} else {
						printerType = 771;
						return new PrinterDriver771(printerTypeFlag);
					}
				} else if (getPrinterTypeCode == 256) {
					if (printerTypeFlag == 2) {
						printerType = 260;
						return new PrinterDriver260(printerTypeFlag);
					} else {
						printerType = 256;
						return new PrinterDriver256(printerTypeFlag);
					}
				} else if (getPrinterTypeCode == 512) {
					printerType = 512;
					return new PrinterDriver512(printerTypeFlag);
				} else if (getPrinterTypeCode == 1024) {
					printerType = 512;
					return new PrinterDriver512(printerTypeFlag);
				} else if (getPrinterTypeCode == 1536) {
					printerType = 1536;
					return new PrinterDriver512(printerTypeFlag);
				} else if (getPrinterTypeCode == 1792) {
					printerType = 1792;
					return new PrinterDriver1792(printerTypeFlag);
				} else if (getPrinterTypeCode == 2048) {
					printerType = 2049;
					return new PrinterDriver2049(printerTypeFlag);
				} else if (getPrinterTypeCode == 2304) {
					printerType = 2304;
					return new PrinterDriver2304(printerTypeFlag);
				} else if (getPrinterTypeCode == 2560) {
					printerType = 2560;
					return new PrinterDriver2560(printerTypeFlag);
				} else if (getPrinterTypeCode == 2816) {
					printerType = 2816;
					return new PrinterDriver2816(printerTypeFlag);
				} else if (getPrinterTypeCode == 3584) {
					printerType = 3584;
					return new PrinterDriver3584(printerTypeFlag);
				} else {
					// An unknown family returns null, which establishConnection treats as a failed
					// connection.
					return null;
				}
		}
	}

    /**
     * 获取当前打印机类型
     */
    public final int queryPrinterType() {
        // Sends the type command and expects an 8-byte reply. It returns -1 when the reply lacks
        // the command's header, and otherwise the code that DataCheck derives from the payload.
        byte[] printerTypeData = ProtocolConstants.PRINTER_TYPE_COMMAND;
        int dataLen = 8;
        byte[] data = DataSend.printerTypeGetterInstructionSend(printerConnection.getOutputStream(), printerConnection.getInputStream(), printerTypeData, dataLen, connectCallback, false);
        byte[] typeData;
        if ((typeData = DataCheck.parseContainHeadData(data, printerTypeData)) == null) {
            return -1;
        }
        return DataCheck.checkPrinterType(typeData);
    }

	/**
	 * 按打印机类型启动心跳会话
	 */
	public final void startPrintSession(Callback callback) {
		// The listed codes are exactly those with a direct case in createPrinterDriver, and its
		// fallback assigns only codes from this list. So every socket printer that got a driver
		// also gets a heartbeat session.
		switch (printerType) {
			case 256:
			case 257:
			case 258:
			case 260:
			case 262:
			case 512:
			case 513:
			case 768:
			case 769:
			case 771:
			case 775:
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
				createPrintSession(printerConnection, callback, printerType);
				break;
			default:
				break;
		}
	}

	/**
	 * 创建并执行心跳会话
	 */
	public final void createPrintSession(PrinterConnection connection, Callback callback, int type) {
		if (printSession != null) {
			connected = false;
			printSession = null;
		}
		// The last-seen status caches are reset to -1 before the new session starts.
		ProtocolConstants.lastPaperStatus = -1;
		ProtocolConstants.lastPrinterStatus = -1;
		ProtocolConstants.lastCoverStatus = -1;
		ProtocolConstants.lastRfidStatus = -1;
		ProtocolConstants.lastElectricity = -1;
		// PrinterStatusFlag is switched on here; it is the same flag the settings methods switch
		// off around their exchanges with the printer.
		printSession = new PrintSessionRunnable(connection, callback, ProtocolConstants.HEARTBEAT_INTERVAL, type);
		connected = true;
		printSession.setRunning(connected);
		PrinterStatusFlag.getInstance().setEnabled(true);
		ThreadUtil.getSingleThreadPool().execute(printSession);
	}

	/**
	 * These static accessors read the instance fields at call time, so PrintQueue, the forwarder
	 * and ErrorNotifyRunnable see the current callback, driver and executor.
	 */
	public static PrintCallback getPrintCallback(JCPrinter printer) {
		return printer.printCallback;
	}

	/**
	 * 进度回调主线程
	 */
	public static Handler getMainHandler(JCPrinter printer) {
		return printer.mainHandler;
	}

	/**
	 * 任务执行线程
	 */
	public static ExecutorService getPrintExecutor(JCPrinter printer) {
		return printer.printExecutor;
	}

	/**
	 * 打印工厂
	 */
	public static AbstractPrinterFactory getPrinterDriver(JCPrinter printer) {
		return printer.printerDriver;
	}

	public static int getLabelType2(JCPrinter printer) {
		return printer.labelType;
	}

	/**
	 * Returns the executor it stores, so a starter can keep a reference and later compare it with
	 * the field to tell whether its job is still current.
	 */
	public static ExecutorService setPrintExecutor(JCPrinter printer, ExecutorService executorService) {
		printer.printExecutor = executorService;
		return executorService;
	}

	/**
	 * 获取通讯输入流
	 */
	public static InputStream getPrinterInputStream(JCPrinter printer) {
		return printer.getConnectionInputStream();
	}

    /**
     * 获取通讯输出流
     */
    public static OutputStream getPrinterOutputStream(JCPrinter printer) {
        return printer.getConnectionOutputStream();
    }

    /**
     * Null when there is no socket connection.
     */
    public final InputStream getConnectionInputStream() {
        if (printerConnection == null) {
            return null;
        }
        return printerConnection.getInputStream();
    }

    public final OutputStream getConnectionOutputStream() {
        if (printerConnection == null) {
            return null;
        }
        return printerConnection.getOutputStream();
    }

    /**
     * For type 99 with a name, the model code comes from the name patterns; otherwise the raw type
     * is returned, which is -1 after a state reset.
     */
    public int getPrinterTypeCode() {
        if (printerType == 99 && !TextUtils.isEmpty(printerName)) {
            return getTypeByModelName(printerName);
        }
        return printerType;
    }

    /**
     * 根据蓝牙地址连接打印机
	 */
	public int connectByAddress(String bluetoothAddress) {
        // Fails with -1 and onDisConnect when the device is not bonded or has no name; the bonding
        // failure also resets the connection state.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothAddress);
        boolean paired = device.getBondState() == BluetoothDevice.BOND_BONDED;
        final String modelName = device.getName();
        if (!paired) {
            connected = false;
            clearConnectionState();
            connectCallback.onDisConnect();
            return -1;
        }
        if (TextUtils.isEmpty(modelName)) {
            connectCallback.onDisConnect();
            return -1;
        }
        // The name picks the path, and matching here ignores case. These six patterns use the
        // DetongPrinter driver, the typeB3 pattern uses BluetoothPrinterDriver, and any other name
        // uses a raw socket. Example: b50w-12345678 matches typeB50_, and B3_1234 selects the
        // BluetoothPrinterDriver path.
        String google = "^B[1]{2}[a-zA-Z]?-\\d{8,12}$";
        String typeB50_ = "^B[5][0][a-zA-Z]?-\\d{8,12}$";
        String typeU2 = "^U\\d{2}[a-zA-Z]?-\\d{8,12}$";
        String typeS12 = "^[S][1-3]-\\d{8,12}$";
        String typeT678 = "^[T][6-8]-\\d{8,12}$";
        String typeM90 = "^JC-M[9][0]-\\d{8,12}$";
        String typeB3 = "^B[3]_\\d{4,6}$";
        boolean isNative = Pattern.compile(google, Pattern.CASE_INSENSITIVE)
				.matcher(modelName)
				.matches() ||
				Pattern.compile(typeB50_, Pattern.CASE_INSENSITIVE)
						.matcher(modelName)
						.matches() ||
				Pattern.compile(typeU2, Pattern.CASE_INSENSITIVE)
						.matcher(modelName)
						.matches() ||
				Pattern.compile(typeS12, Pattern.CASE_INSENSITIVE)
						.matcher(modelName)
						.matches() ||
				Pattern.compile(typeT678, Pattern.CASE_INSENSITIVE)
						.matcher(modelName)
						.matches() ||
				Pattern.compile(typeM90, Pattern.CASE_INSENSITIVE)
						.matcher(modelName)
						.matches();

		boolean isB3SDKPrinter = Pattern.compile(typeB3, Pattern.CASE_INSENSITIVE).matcher(modelName).matches();

		// Any earlier connection is released first. Type 99 and the name are kept only when
		// openPrinterByAddress succeeds, and the result is returned through the final connected
		// check.
		if (isNative) {
			connectAddress = bluetoothAddress;
			connected = false;
			releaseConnection();
			printerDriver = new DetongPrinter(connectCallback);
			connectAddress = bluetoothAddress;
            connected = ((DetongPrinter) printerDriver).getLpapi().openPrinterByAddress(new IDzPrinter.PrinterAddress(connectAddress, IDzPrinter.AddressType.SPP));
            // Scheduled whether or not the open succeeded.
            removeActivityLifecycleHook();
            printerType = 99;
            if (!connected) {
                printerDriver = null;
                releaseConnection();
            } else {
				printerType = 99;
				connectAddress = bluetoothAddress;
				printerName = modelName;
			}
		}else if (isB3SDKPrinter){
			connectAddress = bluetoothAddress;
			connected = false;
			boolean opened;
			// When the current connection answers as ready, the new driver is opened without
			// releasing the old one, and the type is set to 52993 before the result is known.
			if (checkConnectState() == 0) {
				releaseConnection();
				printerDriver = new BluetoothPrinterDriver(application);
				opened = ((BluetoothPrinterDriver) printerDriver).connect(bluetoothAddress);
			}else{
				printerDriver = new BluetoothPrinterDriver(application);
				opened = ((BluetoothPrinterDriver) printerDriver).connect(bluetoothAddress);
				printerType = 52993;
			}
			// On success paperWidth is set to 8 and onConnectSuccess is called directly; on
			// failure the driver is dropped and the state released.
			if (opened) {
				connectAddress = bluetoothAddress;
				hasSdkSession = true;
				connected = true;
				printerType = 52993;
				printerName = modelName;
				paperWidth = 8f;
				connectCallback.onConnectSuccess(connectAddress);
			} else {
				printerDriver = null;
				releaseConnection();
			}
        } else {
            // Reuse shortcut: the same address connected successfully less than 3000 ms ago, with
            // a live socket and session. After a 2000 ms sleep the existing connection is kept
            // (returning 0) if the session is still alive and PrinterStatusFlag is on; otherwise
            // the code falls through to a full reconnect.
            boolean needReconnect = (System.currentTimeMillis() - lastConnectTime) < 3000L;
            if (connectAddress != null && connectAddress.equals(bluetoothAddress) &&
                    connected && printerConnection != null &&
                    printerConnection.isConnected() && needReconnect && printSession != null) {
                try {
                    //打印状态正常，延时后连接可用，不重新连接的情况
                    Thread.sleep(2000L);
                    if (printSession.isAlive() && PrinterStatusFlag.getInstance().getEnabled()) {
                        return 0;
                    }
                } catch (Exception exception) {
                    new StringBuilder().append("openPrinterByAddress: ").append(exception.getMessage());
                }
            }
            connectAddress = bluetoothAddress;
            connected = false;
            releaseConnection();
            connectAddress = bluetoothAddress;
            printerConnection = new BluetoothPrinterConnection(bluetoothAddress);
            // printerType is 256 until establishConnection replaces it with the code read from the
            // printer.
            printerType = 256;
            printerName = modelName;
            if (printerConnection.connect()) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception exception) {
                    new StringBuilder().append("openPrinterByAddress: ").append(exception.getMessage());
                }
                // Only a full success records lastConnectTime, which opens the reuse window above.
                int establishStatus = establishConnection();
                if (establishStatus == 0) {
                    lastConnectTime = System.currentTimeMillis();
                }
                return establishStatus;
            } else {
                connected = false;
                clearConnectionState();
                connectCallback.onDisConnect();
                return -1;
            }
        }
        // Reached only by the first two paths.
        return connected ? 0 : -1;
    }

	/**
	 * 重置连接状态数据
	 **/
	public final void clearConnectionState() {
		// Resets the identity fields and shared flags without closing anything or calling a
		// callback.
		printerName = "";
        connectAddress = "";
        printerInfo.refreshData();
        printerType = -1;
        context = null;
        connected = false;
        printerAddress = "-1";
        printerSerialNumber = "-1";
    }

	/**
	 * 关闭当前已经连接的打印机
	 **/
	public void closePrinter2() {
		PrintLog.info("JCPrinter", "close", "外部调用");
		// Unlike releaseConnection, this stops the heartbeat session first for every type, and
		// calls onDisConnect on every path except type 99.
		connectAddress = "";
		if (printSession != null) {
			//主动关闭session
			printSession.setRunning(false);
			printSession = null;
		}
		if (printerType == 99) {
			if (printerDriver == null) {
				clearConnectionState();
				return;
			}
			PrintLog.info("JCPrinter", "close", "关闭德通打印机");
			if (((DetongPrinter) printerDriver).getLpapi().isPrinterOpened()) {
				((DetongPrinter) printerDriver).getLpapi().closePrinter();
			}
			clearConnectionState();
			return;
		}
		if (printerType == 52993){
			if (hasSdkSession) {
				((BluetoothPrinterDriver) printerDriver).disconnect();
				hasSdkSession = false;
			}
			clearConnectionState();
			connectCallback.onDisConnect();
			return;
		}
		if (printerConnection == null) {
			clearConnectionState();
			connectCallback.onDisConnect();
			return;
		}
		// The driver is dropped even when the socket was already closed; printerConnection itself
		// is kept.
		if (printerConnection.isConnected()) {
			printerConnection.close();
		}
		if (printerDriver != null) {
			printerDriver = null;
		}
		clearConnectionState();
		connectCallback.onDisConnect();
	}

	/**
	 * 检查当前连接打印机的状态
	 **/
	@RequiresApi(api = Build.VERSION_CODES.ECLAIR)
	public int checkConnectState() {
		// For types 99 and 52993 it returns 0 when ready and -1 otherwise. For a socket printer it
		// sends the connect instruction and returns DataSend's result, or -1 when the link is not
		// alive.
		if (printerType == 99) {
			return isBluetoothPrinterReady() ? 0 : -1;
		}else if (printerType == 52993) {
			return isSdkPrinterReady() ? 0 : -1;
		}
		return isConnectionAlive() ? DataSend.printerConnectInstructionSend(printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback, false) : -1;
	}

    /**
     * 读取打印机每毫米点数
     */
    public float getPaperWidth() {
        // A type in neither list keeps the last stored static value, which starts at 8 and is also
        // set to 8 by the BluetoothPrinterDriver connect path; type 99 asks its LpapiPrintTask.
        if (printerType == 256 ||
                printerType == 260 ||
                printerType == 262 ||
                printerType == 257 ||
                printerType == 258 ||
                printerType == 512 ||
                printerType == 513 ||
                printerType == 2560 ||
                printerType == 2304 ||
                printerType == 1536
        ) {
            paperWidth = 8;
        } else if (printerType == 1024 ||
                printerType == 1025 ||
                printerType == 2049 ||
                printerType == 2050 ||
                printerType == 2051 ||
                printerType == 2052
        ) {
            paperWidth = 11.81f;
        } else if (printerType == 99 && printerDriver instanceof DetongPrinter) {
            paperWidth = ((LpapiPrintTask) printerDriver.createPrintTask()).getPixelsPerMm();
		}
		return paperWidth;
	}

	/***
	 * 设置打印浓度
	 */
	public final int setPrinterDensity(int density) {
		// -100 is rejected with -3 before any type check.
		if (density == -100) {
			return -3;
		}
		if (printerType == 99) {
			LpapiPrintTask lpapiPrintTask = (LpapiPrintTask) printerDriver.createPrintTask();
			lpapiPrintTask.setDensity(density);
			return 0;
		}else if (printerType == 52993){
			// Values are clamped to 1 through 5 here: 7 becomes 5 and 0 becomes 1.
			if (density > 5) {
				density = 5;
			}
			if (density < 1) {
				density = 1;
			}
			((BluetoothPrinterDriver) printerDriver).getPrinterApi().settingblackness(density);
			return 0;
		}
		// Socket path: a missing driver or a dead link returns -1 and switches PrinterStatusFlag
		// back on.
		if (printerDriver == null || !isConnectionAlive()) {
			PrinterStatusFlag.getInstance().setEnabled(true);
			return -1;
		}
		// The hardware version is looked up first, from the cache when known, because the driver's
		// setter takes it. A -4 from the driver is returned as -1.
		queryPrinterHardwareVersion();
		PrinterStatusFlag.getInstance().setEnabled(false);
        int status = printerDriver.createInfoSetter().setPrinterDensity(printerInfo.getPrinterHardwareVersion(), density, printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
        PrinterStatusFlag.getInstance().setEnabled(true);
        if (status == -4) {
            return -1;
        } else {
            return status;
        }
    }

	/**
	 * 设置打印机浓度
	 */
	public int setPrinterDensity2(int density) {
		return setPrinterDensity(density);
	}

    /**
     * 查询打印机浓度
     */
    public int queryPrinterDensity() {
        PrintLog.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "getPrinterDensity-打印机类型: " + printerType);
        // Types 99 and 52993 have no density query and get -3.
        if (printerType == 99 || printerType == 52993) {
            return -3;
        }
		PrintLog.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "开始判断工厂类是否实例化以及蓝牙socket是否连接");
		//判断工厂类是否实例化以及蓝牙socket是否连接
		if (printerDriver == null || !isConnectionAlive()) {
			PrinterStatusFlag.getInstance().setEnabled(true);
			return -1;
		}
		PrintLog.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "工厂类已实例化以及蓝牙socket已连接-开始暂停心跳");
		PrinterStatusFlag.getInstance().setEnabled(false);
        int density = printerDriver.createInfoGetter().getPrinterDensity(printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
        PrinterStatusFlag.getInstance().setEnabled(true);
        PrintLog.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "向接口调用方返回浓度-浓度为:" + density);
        return density;
    }

    /**
     * 设置打印速度
     *
     * @param speedValue 打印速度值
     */
    public int setPrinterSpeed2(int speedValue) {
        if (printerType == 99 || printerType == 52993) {
            return -3;
		}
		if (printerDriver == null || !isConnectionAlive()) {
			PrinterStatusFlag.getInstance().setEnabled(true);
			return -1;
		}
		// speedValue is passed on unchecked; the driver's setter decides what it accepts.
		PrinterStatusFlag.getInstance().setEnabled(false);
        int setStatus = printerDriver.createInfoSetter().setPrinterSpeed(speedValue, printerConnection.getOutputStream(), printerConnection.getInputStream(),
				connectCallback);
		PrinterStatusFlag.getInstance().setEnabled(true);
		return setStatus;
	}

	/**
	 * 获取打印速度
	 */
	public int getPrinterSpeed2() {
		if (printerType == 99 || printerType == 52993) {
			return -3;
		}
		if (printerDriver == null || !isConnectionAlive()) {
			PrinterStatusFlag.getInstance().setEnabled(true);
			return -1;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
        int speedValue = printerDriver.createInfoGetter().getPrinterSpeed(printerConnection.getOutputStream(), printerConnection.getInputStream(),
				connectCallback);
		PrinterStatusFlag.getInstance().setEnabled(true);
		return speedValue;
	}

	/**
	 * 设置标签类型
	 *
	 * @param labelType 标签类型
	 **/
	public final int setLabelType(int labelType) {
		// Stored first, even if the printer later rejects it, because commitTasks reads it for
		// page generation.
		this.labelType = labelType;
		// Types 99 and 52993 set the type on their print task without any connection check.
		if (printerType == 99) {
			return ((LpapiPrintTask) printerDriver.createPrintTask()).setLabelType(labelType);
		}
		if (printerType == 52993) {
			return ((BitmapPrintJob) printerDriver.createPrintTask()).setLabelType(labelType);
		}
		if (printerDriver == null || !isConnectionAlive()) {
			PrinterStatusFlag.getInstance().setEnabled(true);
			return -1;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
		// Both versions are fetched before the setter, which is given the software version.
		queryPrinterHardwareVersion();
		getPrinterSoftwareVersion();
		int status = printerDriver.createInfoSetter().setLabelType(labelType, printerInfo.getPrinterSoftwareVersion(), printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
		PrinterStatusFlag.getInstance().setEnabled(true);
		return status;
	}

	/**
	 * 是否为3系列打印机
	 */
	public final boolean isThirdSeries() {
		// Integer division puts codes 768 to 1023 in the series: 771 / 256 = 3, while 1025 / 256 =
		// 4.
		return printerType / 256 == 0x03;
	}

    /**
     * 设置标签纸类型
     */
    public int setLabelTypeSafely(int labelType) {
        if (printerType == 99 || printerType == 52993) {
            return -3;
		}
		// Maps -4 to -1 and passes other results through.
		int status = setLabelType(labelType);
        if (status == -4) {
            return -1;
        } else {
            return status;
        }
    }

    /**
     * 校准打印定位
     */
    public int setPositionCalibration(int labelType) {
        if (printerType == 99 || printerType == 52993) {
            return -3;
		}
		if (printerDriver == null || !isConnectionAlive()) {
			PrinterStatusFlag.getInstance().setEnabled(true);
			return -1;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
		// Fills the cached software version before the calibration command; the value itself is
		// not used here.
		getPrinterSoftwareVersion();
        int getStatus = printerDriver.createInfoSetter().setPositioningCalibration(labelType, printerConnection.getOutputStream(), printerConnection.getInputStream(),
				connectCallback);
		PrinterStatusFlag.getInstance().setEnabled(true);
		return getStatus;
	}

    /**
     * 获取当前设备标签类型
     */
    public int queryLabelType() {
        if (printerType == 99 || printerType == 52993) {
            return -3;
		}
		if (printerDriver == null || !isConnectionAlive()) {
			PrinterStatusFlag.getInstance().setEnabled(true);
			return -1;
		}
		// Called before the flag is switched off, because a version getter that queries the
		// printer switches PrinterStatusFlag back on when it finishes.
		queryPrinterHardwareVersion();
		PrinterStatusFlag.getInstance().setEnabled(false);
        int labelType = printerDriver.createInfoGetter().getLabelType(printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
        PrinterStatusFlag.getInstance().setEnabled(true);
        return labelType;
    }

    /**
     * 是否支持获取标签成功次数
     */
    public boolean isSupportRfidSuccessTimes() {
        // False without a driver or a live link; otherwise the driver's capability answer.
        if (printerDriver == null || !isConnectionAlive()) {
            return false;
        }
        return printerDriver.createInfoGetter().isSupportGetPrinterSuccessRfid();
    }

    /***
     * 获取RFID参数
     */
    public HashMap<String, Object> getRfidParameters() {
        PrinterStatusFlag.getInstance().setEnabled(false);
        // errorHashMap and rfidParameters are one map. Its defaults (empty strings and -3 numbers)
        // are what types 99 and 52993, or a missing driver or link, get back.
        HashMap<String, Object> errorHashMap = new HashMap<>(16);
        HashMap<String, Object> rfidParameters = errorHashMap;
        rfidParameters.put("RfidUuid", "");
        rfidParameters.put("RfidBarCode", "");
        rfidParameters.put("RfidBatchSerialNumber", "");
        rfidParameters.put("RfidAllPaperMetres", -3);
        rfidParameters.put("RfidUsedPaperMetres", -3);
        rfidParameters.put("RfidConsumablesType", -3);
        rfidParameters.put("RfidDefaultState", -3);
        if (printerType != 99 && printerType != 52993) {
            PrinterStatusFlag.getInstance().setEnabled(false);
            AbstractPrinterFactory driver = printerDriver;
            if (driver != null && isConnectionAlive()) {
                queryPrinterHardwareVersion();
                HashMap<String, Object> status;
                // The exchange holds DataSend.sendDataLock, so it does not interleave with other
                // exchanges that take the same lock.
                synchronized (DataSend.sendDataLock) {
                    status = driver.createInfoGetter().getPrinterRfidParameter(printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback, printerInfo.getPrinterHardwareVersion());
                }
                PrinterStatusFlag.getInstance().setEnabled(true);
                return status;
            }
        }
        PrinterStatusFlag.getInstance().setEnabled(true);
        return errorHashMap;
    }

    /**
     * 获取RFID读取成功次数
     */
    public HashMap<String, Object> getRfidSuccessTimes() {
        HashMap<String, Object> error = new HashMap<>(3);
        getPrinterSoftwareVersion();
        // All three fields are -3 when the feature is unsupported, which also covers a missing
        // driver or a dead link. They are -1 if the second check fails; otherwise the driver's
        // map, read under DataSend.sendDataLock, is returned.
        if (!isSupportRfidSuccessTimes()) {
            error.put("RfidDefaultState", -3);
            error.put("RfidReadTotalNumber", -3);
            error.put("RfidReadSuccessNumber", -3);
            return error;
        }
        if (printerDriver == null || !isConnectionAlive()) {
            error.put("RfidDefaultState", -1);
            error.put("RfidReadTotalNumber", -1);
            error.put("RfidReadSuccessNumber", -1);
            return error;
        }
        PrinterStatusFlag.getInstance().setEnabled(false);
        HashMap<String, Object> callback;
        synchronized (DataSend.sendDataLock) {
            callback = printerDriver.createInfoGetter().getPrinterRfidSuccessTimes(printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
        return callback;
    }

    /**
     * 是否支持设置耗材
     */
    public boolean isSupportSetMaterial2() {
        if (printerType == 99 || printerType == 52993) {
            return false;
		}
		if (printerDriver == null) {
			return false;
		}
		return printerDriver.createInfoGetter().isSupportSetMaterial();
	}

	/**
	 * 经过带有校验的耗材设置
	 */
	public int setLabelMaterialChecked(int material) {
		// Unsupported types and a missing driver give -3; a -4 from the setter becomes -1.
		if (!isSupportSetMaterial2()) {
			return -3;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
        int status = setLabelMaterial2(material);
		PrinterStatusFlag.getInstance().setEnabled(true);
        if (status == -4) {
            return -1;
        } else {
            return status;
        }
    }

    /**
     * 设置耗材
     */
    public final int setLabelMaterial2(int material) {
        // Requires a non-null driver and connection; callers reach it through
        // setLabelMaterialChecked.
        if (printerType == 99 || printerType == 52993) {
            return -3;
		}
		return printerDriver.createInfoSetter().setLabelMaterial(material, printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
	}

    /**
	 * 获取打印机语言
	 */
	public int getPrinterLanguage2() {
		if (printerType == 99 || printerType == 52993) {
			return -3;
		}
		if (printerDriver == null || !isConnectionAlive()) {
			return -1;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
		int language = printerDriver.createInfoGetter().getPrinterLanguage(printerConnection.getOutputStream(), printerConnection.getInputStream(),
				connectCallback);
		PrinterStatusFlag.getInstance().setEnabled(true);
        return language;
    }

    /**
     * 提交打印任务(当打印内容为图片时需要使用此方法)
     *
     * @param index         序号
     * @param bitmap        图片数据
     * @param printQuantity 打印数量
     * @param rfid          标签rfid
     */
    public void commitBitmapTask(int index, Bitmap bitmap, int width, int height,
                                 int printQuantity, int marginTop, int marginLeft,
                                 int marginBottom, int marginRight, String rfid) {
        PrintLog.debug(JCPrinter.class.getSimpleName(), "commitData", "");
        // Pages are accepted while printing (1) or paused (2), unlike commitPrintTasks, which
        // needs 1.
        if (printStatus != 2 && printStatus != 1) {
            return;
        }
        if (bitmap == null) {
            return;
        }
        printQueue.commitBitmap(index, bitmap, width, height, printQuantity,
                marginTop, marginLeft, marginBottom, marginRight, rfid);
    }

	/***
	 * 设置打印模式
	 */
	public int setPrintMode2(int printMode) {
		if (printerType == 99 || printerType == 52993) {
			return -3;
		}
		if (printerDriver == null || !isConnectionAlive()) {
			return -1;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
        int setPrint = printerDriver.createInfoSetter().setPrintMode(printMode, printerConnection.getOutputStream(), printerConnection.getInputStream(),
				connectCallback);
		PrinterStatusFlag.getInstance().setEnabled(true);
		return setPrint;
	}

	/**
	 * 判断打印机是否支持写入RFID
	 * @return true - 可写入
	 */
    public boolean isPrinterSupportWriteRfid() {
        // Any exception, including one from the driver query, counts as not supported.
        try {
            if (printerDriver == null) {
                return false;
            }
            if (!isConnectionAlive()) {
                return false;
            }
            return printerDriver.createInfoGetter().isPrinterSupportrWriteRfid();
        } catch (Exception exception) {
            new StringBuilder().append("isPrinterSupportWriteRfid: ").append(exception.getMessage());
            return false;
        }
    }

	/**
	 * 查询打印模式
	 */
	public int getPrintMode2() {
		if (printerType == 99 || printerType == 52993) {
			return -3;
		}
		if (printerDriver == null || !isConnectionAlive()) {
			return -1;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
		int printMode = printerDriver.createInfoGetter().getPrintMode(printerConnection.getOutputStream(), printerConnection.getInputStream(),
				connectCallback);
		PrinterStatusFlag.getInstance().setEnabled(true);
		return printMode;
	}

	/**
	 * 开始打印任务
	 */
    public void startJob2(int density, int labelType, int printMode, PrintCallback printCallback) {
        // Setup runs in order: label type, print mode, density, then the queue. Each failure but a
        // busy state goes through printerAdapter, which sets status 0 and posts code >> 8:
        // 5888→23, 2304→9, 4352→17, 4096→16, 4608→18, 7936→31.
        if (printerDriver == null) {
            printerAdapter(5888, printCallback);
            return;
        }
        PrintLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-进入方法");
        PrinterStatusFlag.getInstance().setEnabled(false);
        PrintLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + printStatus);
        // A non-idle status reports 9 with status 3 but leaves printStatus and the stored callback
        // unchanged.
        if (printStatus != 0) {
            PrintLog.info(JCPrinter.class.getSimpleName(), "startJob", "failed to start job cause of wrong state:" + printStatus);
            //打印状态不为闲置状态则表示打印机繁忙
            mainHandler.post(() -> {
                if (printCallback != null) {
                    printCallback.onError(2304 >> 8, 3);
                }
            });
            return;
        }
        // Status 1 is claimed before setup, so a second start is refused as busy; the callback is
        // stored so the forwarder and the queue can reach it.
        printStatus = 1;
        this.printCallback = printCallback;
        int status;
        if (printerType == 99) {
            status = ((LpapiPrintTask) printerDriver.createPrintTask()).setLabelType(labelType);
		}else if (printerType == 52993) {
			//B3Sdk打印机
			status = ((BitmapPrintJob) printerDriver.createPrintTask()).setLabelType(labelType);
		} else {
			int labelStatus;
			try {
				labelStatus = setLabelType(labelType);
			}catch (Exception exception){
				PrintLog.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:"+exception.getMessage());
				printerAdapter(5888, printCallback);
				return;
			}
			status = labelStatus;
			// A -1 from setLabelType gets one wake-up write. If the write fails or the link is
			// gone, the error is 23; otherwise the switch below still reports the -1 as 9.
			if (labelStatus == -1) {
				try {
					OutputStream outputStream = getConnectionOutputStream();
					if (outputStream != null) {
						outputStream.write(ProtocolConstants.WAKE_UP_COMMAND);
					}
				} catch (Exception exception) {
					printerAdapter(5888, printCallback);
					return;
				}
				if (!isConnectionAlive()) {
					printerAdapter(5888, printCallback);
					return;
				}
			}
		}
		switch (status) {
			case -4:
				printerAdapter(4352, printCallback);
				return;
			case -3:
				printerAdapter(4096, printCallback);
				return;
			case -2:
			case -1:
				printerAdapter(2304, printCallback);
				return;
			default:
				break;
		}
		int modeStatus = 0;
		if (printerType != 99 && printerType != 52993) {
			modeStatus = setPrintMode2(printMode);
		}
		switch (modeStatus) {
			case -3:
				printerAdapter(7936, printCallback);
				return;
			case -2:
				printerAdapter(2304, printCallback);
				return;
			case -1:
				printerAdapter(4608, printCallback);
				return;
			default:
				break;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
		int densityStatus;
		if (printerType == 99) {
			((LpapiPrintTask) printerDriver.createPrintTask()).setDensity(density);
			densityStatus = 0;
		}else if (printerType == 52993) {
			//B3Sdk打印机
			if (density > 5) {
				density = 5;
			}
			if (density < 1) {
				density = 1;
			}
			((BluetoothPrinterDriver) printerDriver).getPrinterApi().settingblackness(density);
			densityStatus = 0;
		}else {
			densityStatus = printerDriver.createInfoSetter().
					setPrinterDensity(printerInfo.getPrinterHardwareVersion(), density,
							printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
		}
		// Density results -4 and -3 are reported (as 19 and 30, with status 1), but the job still
		// starts; -1 and -2 abort it.
		switch (densityStatus) {
			case -4:
				printCallback.onError(19, printStatus);
				break;
			case -3:
				printCallback.onError(30, printStatus);
				break;
			case -2:
			case -1:
				printerAdapter(2304, printCallback);
				return;
			default:
				break;
		}
        // Protocol 2 uses the page-pull path, which sends the job start itself; every other
        // version starts the worker first and then sends the job start.
        int protocolVersion = printerDriver.getProtocolVersion();
        if (protocolVersion != 0 && protocolVersion != 1) {
			if (protocolVersion == 2) {
				printQueue.startV3Print();
			} else {
				printQueue.startQueuedPrint();
				printQueue.startJob();
			}
		} else {
			printQueue.startQueuedPrint();
			printQueue.startJob();
		}
	}

	/**
	 * 结束打印任务
	 **/
	public boolean endPrint() {
		// printStatus returns to 0 whatever the queue call does, including when it throws.
		try {
			if (printQueue == null) {
				return false;
			}
			return printQueue.endPrint();
		} finally {
			printStatus = 0;
		}
	}

	/**
	 * 取消未完成的打印任务
	 **/
	public boolean cancelPrint() {
        try {
            if (printQueue == null) {
                return false;
            }
            return printQueue.cancelPrint();
        } finally {
            printStatus = 0;
        }
    }

    /*检查条形码格式*/
    public int checkBarcodeFormat(String barcodeContent, int barcodeType) {
        // The library call takes the type before the content.
        return JcImageSdkApi.barcodeFormatCheck(barcodeType, barcodeContent);
    }

    /*检查二维码格式*/
    public int checkQrcodeFormat(String qrcodeContent, int qrcodeType) {
        return JcImageSdkApi.qrcodeFormatCheck(qrcodeType, qrcodeContent);
    }

    /**
     * 图片组提交
     */
    public void commitPrintTasks(List<String> tasksimageinfoList, List<String> tasksEditinfoList, List<String> tasksRfid) {
        // Pages are accepted only while printing (status 1), and empty image or edit lists commit
        // nothing. A size mismatch reports 6 (1541 >> 8) with status 0 and commits nothing. An
        // empty RFID list is allowed and means no RFID data.
        if (printStatus != 1) {
            return;
        }
        int status = 0;
		if (!tasksimageinfoList.isEmpty() && !tasksEditinfoList.isEmpty()) {
			if (tasksimageinfoList.size() != tasksEditinfoList.size()) {
				status = 1541;
				if (printCallback != null) {
					printCallback.onError(6, 0);
				}
			}
			if (!tasksRfid.isEmpty() && tasksimageinfoList.size() != tasksRfid.size()) {
				status = 1541;
				if (printCallback != null) {
					printCallback.onError(6, 0);
				}
			}
			if (status != 0) {
				return;
			}
			printQueue.commitTasks(tasksimageinfoList.toArray(new String[0]),
					tasksEditinfoList.toArray(new String[0]), tasksRfid.toArray(new String[0]));
		}
	}

	/**
	 * Set by initPrinterFiles, and used by initImageProcessing as the default font directory.
	 */
	public String fontDirectory = "";

    /**
     * 初始化字体文件
     *
     * @param application 上下文
     */
    public boolean initPrinterFiles(Application application) {
        if (application == null) {
            return false;
        }
        // The application is kept because the BluetoothPrinterDriver connect path builds its
        // driver from it.
        this.application = application;
        String filePath = application.getExternalFilesDir(null).getPath() + File.separator + "font";
        fontDirectory = filePath;
        File file = new File(fontDirectory);
        // A single mkdir, so the external files directory must already exist. The method returns
        // false at the first failed step, and copies language.json before ZT001.ttf.
        if (!file.exists() && !file.mkdir()) {
            return false;
        }
        if (!FileUtil.copyAssetFile(application.getApplicationContext(), "font", "language.json", fontDirectory)) {
            return false;
        }
		return FileUtil.copyAssetFile(application.getApplicationContext(), "font", "ZT001.ttf", fontDirectory);
	}

    /**
     * 初始化JCImage处理
     *
     * @param fontFamilyPath    字体参数名
     * @param fontFamilyDirPath 字体目录，为空时使用默认字体目录
     */
    public int initImageProcessing(String fontFamilyPath, String fontFamilyDirPath) {
        // When no directory is given, the literal "fontFamilyPath" and fontDirectory are passed,
        // and the fontFamilyPath argument is not used.
        if (TextUtils.isEmpty(fontFamilyDirPath)) {
            LogFileUtils.d(JCPrinter.class.getSimpleName(), "initImageProcessingDefault default path " + fontDirectory);
            return JcImageSdkApi.initImageProcessingDefault("fontFamilyPath", fontDirectory);
        }
        LogFileUtils.d(JCPrinter.class.getSimpleName(), "initImageProcessingDefault default path " + fontFamilyDirPath);
        return JcImageSdkApi.initImageProcessingDefault(fontFamilyPath, fontFamilyDirPath);
    }

	/**
	 * 更新打印机连接的回调
	 *
	 * @param callback 打印机连接回调
	 */
	public void updateCallback(Callback callback) {
        if (callback == null) {
            return;
        }
        // The heartbeat session gets the new callback too. A DetongPrinter driver is closed if
        // open and rebuilt around the new callback, so an open type 99 connection ends here.
        this.connectCallback = callback;
        if (printSession != null) {
            printSession.setCallback(callback);
        }
        if (printerDriver instanceof DetongPrinter) {
            if (((DetongPrinter) printerDriver).getLpapi().isPrinterOpened()) {
                ((DetongPrinter) printerDriver).getLpapi().closePrinter();
            }
			printerDriver = new DetongPrinter(connectCallback);
		}
	}

	/**
	 * 重置打印状态
	 */
	public void resetPrintStatus() {
		printStatus = 0;
	}

	/**
	 * 设置总的打印数量
	 *
	 * @param printQuantity 打印数量
	 */
	public void setTotalQuantityOfPrints2(int printQuantity) {
		// Ignored when there is no driver.
		if (printerDriver == null) {
			return;
		}
        printerDriver.createPrintTask().setTotalQuantityOfPrints(printQuantity);
    }

	/**
	 * 重置打印机
	 */
	public int setPrinterReset() {
		if (printerType == 99 || printerType == 52993) {
			return -3;
		}
		if (printerDriver == null || !isConnectionAlive()) {
			return -1;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
        int reset = printerDriver.createInfoSetter().setPrinterReset(printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
        PrinterStatusFlag.getInstance().setEnabled(true);
        return reset;
    }

	/**
	 * 获取打印机当前电量
	 */
	public int getPrinterElectricity2() {
		if (printerType == 99 || printerType == 52993) {
			return -3;
		}
		if (printerDriver == null || !isConnectionAlive()) {
			return -1;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
        int electricity = printerDriver.createInfoGetter().getPrinterElectricity(printerConnection.getOutputStream(), printerConnection.getInputStream(),
				connectCallback);
		PrinterStatusFlag.getInstance().setEnabled(true);
		return electricity;
	}

    /**
     * 获取打印机软件版本
     */
    public String getPrinterSoftwareVersion() {
        // Cached in the shared printerInfo. The printer is asked only when the cache holds "-1" or
        // "-2", and type 52993 always gets "-3".
        if (printerType == 52993) {
			return "-3";
		}
		if (printerInfo.getPrinterSoftwareVersion().equals("-1") || printerInfo.getPrinterSoftwareVersion().equals("-2")) {
			if (printerType == 99) {
				int getStatus = checkConnectState();
				if (getStatus != 0) {
					printerInfo.setPrinterSoftwareVersion("-1");
					return printerInfo.getPrinterSoftwareVersion();
				}
				// Type 99 reads the driver's printer info after a ready check; an empty value is
				// stored as "-1", so the next call tries again.
				String softwareVersion = ((DetongPrinter)printerDriver).getLpapi().getPrinterInfo().softwareVersion;
				if (TextUtils.isEmpty(softwareVersion)) {
					printerInfo.setPrinterSoftwareVersion("-1");
					return printerInfo.getPrinterSoftwareVersion();
				}
				printerInfo.setPrinterSoftwareVersion(softwareVersion);
			} else {
				if (printerDriver == null || !isConnectionAlive()) {
					printerInfo.setPrinterSoftwareVersion("-1");
					return printerInfo.getPrinterSoftwareVersion();
				}
				PrinterStatusFlag.getInstance().setEnabled(false);
				// Socket path: the full info query is tried first. When getIsSupportGetPrinterInfo
				// returns -3, only the software version is queried; otherwise the whole record is
				// copied into the cache.
				PrinterInfo printer = queryPrinterInfo();
				if (printer.getIsSupportGetPrinterInfo() == -3) {
					printerInfo.setPrinterSoftwareVersion(
							printerDriver.createInfoGetter().getPrinterSoftWareVersion(printerConnection.getOutputStream(),
									printerConnection.getInputStream(), connectCallback));
				} else {
					printerInfo.setData(printer);
				}
				PrinterStatusFlag.getInstance().setEnabled(true);
			}
		}
        return printerInfo.getPrinterSoftwareVersion();
    }

    /**
     * 获取打印机序列号
     */
    public String getPrinterSerialNumber() {
        if (printerType == 52993) {
			return "-3";
		}
		// Cached per instance, and refreshed when null, "-1", "-2" or "-3".
		if (printerSerialNumber == null || "-2".equals(printerSerialNumber) || "-1".equals(printerSerialNumber) || "-3".equals(printerSerialNumber)) {
			if (printerType == 99) {
				if (printerDriver == null) {
					return "-1";
				}
				printerSerialNumber = ((DetongPrinter) printerDriver).getLpapi().getPrinterInfo().deviceName;
				return printerSerialNumber;
			}
			if (printerDriver == null || !isConnectionAlive()) {
				return "-1";
			}
			getPrinterSoftwareVersion();
			if (TextUtils.isEmpty(printerInfo.getPrinterSoftwareVersion())) {
				return "-1";
			}
			// The socket path asks for the serial only when the software version parses as a
			// number, such as "3.12"; an empty or non-numeric value returns "-1".
			try {
				Double.parseDouble(printerInfo.getPrinterSoftwareVersion().trim());
			} catch (NumberFormatException exception) {
				return "-1";
			}
			PrinterStatusFlag.getInstance().setEnabled(false);
			printerSerialNumber = printerDriver.createInfoGetter().getPrinterSn(printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
			PrinterStatusFlag.getInstance().setEnabled(true);
			return printerSerialNumber;
		}
		return printerSerialNumber;
	}

	/**
	 * 获取打印机硬件版本
	 */
	public String queryPrinterHardwareVersion() {
		if (printerType == 52993) {
			return "-3";
		}
		// Same cache rule as the software version. Type 99 uses the driver's deviceVersion; a
		// socket printer uses the full info query, with a dedicated query as fallback.
		if (printerInfo.getPrinterHardwareVersion().equals("-1") || printerInfo.getPrinterHardwareVersion().equals("-2")) {
			if (printerType == 99) {
				int state = checkConnectState();
				if (state != 0) {
					printerInfo.setPrinterHardwareVersion("-1");
					return printerInfo.getPrinterHardwareVersion();
				}
				if (printerDriver == null) {
					return "-1";
				}
				String deviceVersion = ((DetongPrinter)printerDriver).getLpapi().getPrinterInfo().deviceVersion;
				if (TextUtils.isEmpty(deviceVersion)) {
					printerInfo.setPrinterHardwareVersion("-1");
					return printerInfo.getPrinterHardwareVersion();
				}
				printerInfo.setPrinterHardwareVersion(deviceVersion);
			} else {
				if (printerDriver == null || !isConnectionAlive()) {
					printerInfo.setPrinterHardwareVersion("-1");
					return printerInfo.getPrinterHardwareVersion();
				}
				PrinterStatusFlag.getInstance().setEnabled(false);
				PrinterInfo printer = queryPrinterInfo();
				if (printer.getIsSupportGetPrinterInfo() == -3) {
					printerInfo.setPrinterHardwareVersion(
							printerDriver.createInfoGetter().getPrinterHardWareVersion(printerConnection.getOutputStream(),
									printerConnection.getInputStream(),
									connectCallback));
				} else {
					printerInfo.setData(printer);
				}
				PrinterStatusFlag.getInstance().setEnabled(true);
			}
		}
		return printerInfo.getPrinterHardwareVersion();
    }

    /**
     * 获取打印机蓝牙地址
     */
    public String getPrinterAddress() {
        if (printerType == 52993) {
			return "-3";
		}
		// Cached per instance, and refreshed when null, "-3" or "-1". Type 99 reads the driver's
		// deviceAddress; a socket printer is asked after its hardware version is known.
		if (printerAddress == null ||
				printerAddress.equals("-3") ||
				printerAddress.equals("-1")) {
			if (printerType == 99) {
				if (printerDriver == null) {
					return "-1";
				}
				printerAddress = ((DetongPrinter) printerDriver).getLpapi().getPrinterInfo().deviceAddress;
				return printerAddress;
			}
			if (printerDriver == null || !isConnectionAlive()) {
				return "-1";
			}
			PrinterStatusFlag.getInstance().setEnabled(false);
			queryPrinterHardwareVersion();
			printerAddress = printerDriver.createInfoGetter().getPrinterBluetoothAddress(printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
			PrinterStatusFlag.getInstance().setEnabled(true);
			return printerAddress;
		}
		return printerAddress;
	}

    /**
     * 获取打印机相关信息
     */
    public final PrinterInfo queryPrinterInfo() {
        // Requires a non-null driver and connection; neither is checked here.
        return printerDriver.createInfoGetter().getPrinterInformation(printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
    }

    /**
     * 获取是否支持RFID
     */
    public boolean isSupportRfid() {
		// Types 512 and 513 need a hardware version number of 3.0 or higher, so 2.5 gives false.
		if ((printerType == 512) || (printerType == 513)) {
			queryPrinterHardwareVersion();
			return printerInfo.getPrinterHardwareVersionNumber() >= 3.0d;
		}
		// Codes 768 to 1023 never report support.
		if (isThirdSeries()) {
			return false;
		}
		if (printerType == 2816) {
			// For 2816, a result of 0 from getIsSupportGetPrinterInfo means the stored record
			// decides; any other value is taken as support.
			if (printerInfo.getIsSupportGetPrinterInfo() == 0) {
				return printerInfo.isSupportRfid();
			}
			return true;
		}
		if ((printerType == 1024) ||
				(printerType == 1792) ||
				(printerType == 3584) ||
				(printerType == 1025) ||
				(printerType == 2049) ||
				(printerType == 2050) ||
				(printerType == 2051) ||
				(printerType == 2052) ||
				(printerType == 2304) ||
				(printerType == 2560)) {
			// For this group a non-zero result triggers a fresh info query; if the result is still
			// non-zero afterwards, support is assumed.
			if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
				PrinterInfo printerInformation = queryPrinterInfo();
				printerInfo.setData(printerInformation);
			}
			if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
				printerInfo.setSupportRfid(true);
			}
			return printerInfo.isSupportRfid();
		}
		return false;
	}

	/***
	 * 设置语言标记
	 */
	public int setPrinterLanguage2(int languageFlag) {
		if (printerType == 99 || printerType == 52993) {
			return -3;
		}
		// Unlike most setters, a missing driver or dead link returns -3 here, not -1.
		if (printerDriver == null || !isConnectionAlive()) {
			return -3;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
        int language = printerDriver.createInfoSetter().setPrinterLanguage(languageFlag, printerConnection.getOutputStream(), printerConnection.getInputStream(),
				connectCallback);
		PrinterStatusFlag.getInstance().setEnabled(true);
		return language;
	}

	/**
	 * 设置自动关机时间
	 */
	public int setAutoShutDownTime(int time) {
		if (printerType == 99 || printerType == 52993) {
			return -3;
		}
		if (printerDriver == null || !isConnectionAlive()) {
			return -1;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
        int setAutoTime = printerDriver.createInfoSetter().setPrinterAutoShutDownTime(time, printerConnection.getOutputStream(), printerConnection.getInputStream(),
				connectCallback);
		PrinterStatusFlag.getInstance().setEnabled(true);
		return setAutoTime;
	}

	/***
	 * 获取自动关机时间
	 **/
	public int getAutoShutDownTime2() {
		if (printerType == 99 || printerType == 52993) {
			return -3;
		}
		if (printerDriver == null || !isConnectionAlive()) {
			return -1;
		}
		PrinterStatusFlag.getInstance().setEnabled(false);
        int time = printerDriver.createInfoGetter().getAutoShutDownTime(printerConnection.getOutputStream(), printerConnection.getInputStream(), connectCallback);
        PrinterStatusFlag.getInstance().setEnabled(true);
        return time;
    }

    /**
     * 状态回调处理，在主线程回调错误
     *
     * @param printerResponse 回调的错误参数
     * @param printCallback   回调的错误方法
     */
    public final void printerAdapter(int printerResponse, PrintCallback printCallback) {
        // Status is reset to 0 at once on the calling thread, before the callback runs. The
        // callback always gets status 3 and the code shifted right by 8.
        printStatus = 0;
        mainHandler.post(() -> {
            if (printCallback != null) {
                printCallback.onError(printerResponse >> 8, 3);
            }
        });
	}
}
