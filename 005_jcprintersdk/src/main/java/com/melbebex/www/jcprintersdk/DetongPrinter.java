/*
 * Adapts the LPAPI library to PrinterProvider. The constructor builds one LPAPI.Callback, an LPAPI
 * instance bound to it and an LPAPIPrintTask over that instance. connect opens a Bluetooth SPP
 * address and then polls printerState, which the callback updates, until a connected or
 * disconnected state appears. The callback also sets dots per mm from the reported DPI and passes
 * print success and failure to the print task. When the current address disconnects, it notifies
 * the GlobalCallback, fails the task and calls disconnect. Both info factory methods return null.
 */
package com.melbebex.www.jcprintersdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 德佟打印机实现类
 */

public class DetongPrinter extends PrinterProvider {

    /**
     * Set to null by disconnect, so a second disconnect call does nothing.
     */
    public LPAPI lpApi;//打印api

    /**
     * Built together with lpApi in initLpApi. createPrintTask hands out this same object and does
     * not create a new one.
     */
    public LPAPIPrintTask printTask;//打印控制

    /**
     * May be null. The disconnect branch checks it before use, and disconnect clears it first.
     */
    public GlobalCallback globalCallback;//打印回调

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    //注意 callback 引用不要被 gc 了
    public LPAPI.Callback lpCallback;

    /**
     * Written by the LPAPI callback and polled by connect. connect sets it to Connecting before
     * opening, so a Disconnected value left from an earlier session cannot end the new wait at
     * once.
     */
    public IDzPrinter.PrinterState printerState;

    /**
     * Compared with the address in disconnect callbacks, so only a disconnect of the printer from
     * the latest connect is acted on.
     */
    public String address = "";

    public LPAPI getLpApi() {
        return lpApi;
    }

    public static LPAPI getPrinterApi(DetongPrinter printer) {
        return printer.lpApi;
    }

    /**
     * The field is only assigned when the argument is non-null, so a null argument leaves it null.
     * initLpApi must run here, because lpApi and printTask exist only after it.
     */
    public DetongPrinter(Context context, GlobalCallback globalCallback) {
        if (globalCallback != null) {
            this.globalCallback = globalCallback;
        }
        PrintLog.logInfo("DetongFactory", "", "初始化回调：" + globalCallback);
        initLpApi();
    }

    /**
     * 打印机信息设置
     */
    @Override
    public PrinterInfoSetter createInfoSetter() {
        //暂无实现
        return null;
    }

    /**
     * 打印机信息获取
     */
    @Override
    public PrinterInfoGetter createInfoGetter() {
        //暂无实现
        return null;
    }

    /**
     * 打印任务控制
     */
    @Override
    public PrintTask createPrintTask() {
        // Returns the task built in initLpApi; it is the same object on every call.
        return printTask;
    }

    /**
     * 连接打印机
     *
     * @param address 蓝牙地址
     */
    public boolean connect(@NonNull String address) {
        boolean ret;
        try {
            this.address = address;
            this.printerState = IDzPrinter.PrinterState.Connecting;
            // openPrinterByAddress's result is returned only if polling ends with no decision.
            ret = lpApi.openPrinterByAddress(new IDzPrinter.PrinterAddress(address, IDzPrinter.AddressType.SPP));
            // Schedules the lifecycle-callback removal on the main thread; it runs about one
            // second later, after this call has returned.
            removeActivityCallbacks();
            // 60 polls of 500 ms each wait up to about 30 seconds. Connected or Connected2 returns
            // true, Disconnected returns false, and any other state keeps waiting.
            for (int i = 0; i < 60; i++) {
                //轮询连接状态获取连接结果
                SystemClock.sleep(500);
                if (printerState == IDzPrinter.PrinterState.Connected) {
                    return true;
                }
                if (printerState == IDzPrinter.PrinterState.Connected2) {
                    return true;
                }
                if (printerState == IDzPrinter.PrinterState.Disconnected) {
                    return false;
                }
            }
        } catch (Throwable e) {
            // Any Throwable from opening or polling, including a null lpApi, makes connect report
            // false.
            return false;
        }
        return ret;
    }

    /**
     * 设置回调
     */
    public void setCallback(GlobalCallback globalCallback) {
        PrintLog.logInfo("DetongFactory", "", "设置回调：" + globalCallback);
        this.globalCallback = globalCallback;
    }

    /*
     * 断开连接打印机
     */
    public synchronized void disconnect() {
        // Synchronized, and guarded by the lpApi null check, so repeated or concurrent calls close
        // the printer at most once per LPAPI instance.
        try {
            if (lpApi != null) {
                PrintLog.logInfo("DetongFactory", "close", "关闭德佟打印机");
                // The global callback is cleared before closing, so a later disconnect callback
                // skips the OnDisconnect notification.
                setCallback(null);
                lpApi.closePrinter();
                lpApi = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The callback object is created before the LPAPI instance because the factory needs it. Both
     * are kept in fields so they stay reachable.
     */
    public final void initLpApi() {
        lpCallback = new LPAPI.Callback() {
            @Override
            public void onStateChange(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterState state) {
                //当前连接状态通过回调返回，状态值参考 IDzPrinter 里面的定义
                PrintLog.logInfo("DetongFactory", "onStateChange", "连接状态：" + state + "  address:" + address.macAddress);
                // The state is stored before the switch, so connect's polling sees it even if the
                // handling below throws.
                printerState = state;
                try {
                    switch (state) {
                        case Connected:
                        case Connected2: {
                            //连接成功
                            IDzPrinter.PrinterInfo pi = getLpApi().getPrinterInfo();
                            int infodpi = pi.deviceDPI;//打印机属性dpi
                            String infoAddress = pi.deviceAddress; //连接地址
                            // Only 203 and 300 DPI change the task's dots per mm; any other value
                            // keeps the task's current setting.
                            if (203 == infodpi) {
                                getPrintTask(DetongPrinter.this).setDotsPerMm(8);//203dpi 每毫米点数是8
                            } else if (300 == infodpi) {
                                getPrintTask(DetongPrinter.this).setDotsPerMm(12);//300dpi 每毫米点数是12
                            }
                        }
                        break;
                        case Disconnected: {
                            //当前蓝牙地址等于回调地址的时候处理断开回调
                            if (DetongPrinter.this.address.equals(address.macAddress)) {
                                if (getGlobalCallback(DetongPrinter.this) != null) {
                                    getGlobalCallback(DetongPrinter.this).sdkCallback(new OnDisconnect());
                                }
                                PrintLog.logInfo("DetongFactory", "keepConnectionInBackground", "detong断开连接");
                                getPrintTask(DetongPrinter.this).handleException(IDzPrinter.PrintFailReason.Cancelled);
                                disconnect();
                            }
                        }
                        break;
                        default:
                            break;
                    }
                } catch (Throwable throwable) {
                }
            }

            @Override
            public void onProgressInfo(IDzPrinter.ProgressInfo info, Object data) {
            }

            @Override
            public void onPrinterDiscovery(IDzPrinter.PrinterAddress address, IDzPrinter.PrinterInfo info) {
            }

            @Override
            public void onPrintProgress(IDzPrinter.PrinterAddress address, Object data, IDzPrinter.PrintProgress printProgress, Object extra) {
                //当前是打印结果
                switch (printProgress) {
                    case Success: {
                        //打印成功
                        getPrintTask(DetongPrinter.this).onPrintSuccess();
                    }
                    break;
                    case Failed: {
                        //打印错误, extra里的值请参考PrintFailReason里的定义
                        getPrintTask(DetongPrinter.this).handleException(extra);
                    }
                    break;
                    default:
                        break;
                }
            }
        };

        try {
            // Prepares a Looper on the calling thread if it has none. Creation is in finally, so
            // lpApi and printTask are still built if prepare throws.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lpApi = LPAPI.Factory.createInstance(lpCallback);
            //实例化打印任务
            printTask = new LPAPIPrintTask(lpApi);
        }
    }

    public static GlobalCallback getGlobalCallback(DetongPrinter printer) {
        return printer.globalCallback;
    }

    public static LPAPIPrintTask getPrintTask(DetongPrinter printer) {
        return printer.printTask;
    }

    /**
     * Always returns true at once; whether the removal worked is only logged when the posted task
     * runs.
     */
    public final boolean removeActivityCallbacks() {
        mainHandler.postDelayed(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                try {
                    // Reflection fetches the current Application and its private list of
                    // registered activity lifecycle callbacks.
                    Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                    Application application = (Application) activityThreadClass.getMethod("currentApplication")
                            .invoke(null);
                    Class<?> applicationClass = Class.forName("android.app.Application");
                    Field mActivityLifecycleCallbacksField = applicationClass
                            .getDeclaredField("mActivityLifecycleCallbacks");
                    mActivityLifecycleCallbacksField.setAccessible(true);
                    ArrayList<Application.ActivityLifecycleCallbacks> activityLifecycleCallbacks = (ArrayList<Application.ActivityLifecycleCallbacks>) mActivityLifecycleCallbacksField
                            .get(application);
                    // 遍历副本，注销回调时会修改原列表
                    for (Application.ActivityLifecycleCallbacks activityLifecycleCallback : new ArrayList<>(activityLifecycleCallbacks)) {
                        if (activityLifecycleCallback.getClass().getCanonicalName() == null) {
                            continue;
                        }
                        final String callBackName = activityLifecycleCallback.getClass().getCanonicalName();
                        if (callBackName.equals("com.syrovia.common.c")) {
                            PrintLog.logInfo("DetongFactory", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle success");
                            application.unregisterActivityLifecycleCallbacks(activityLifecycleCallback);
                        }
                    }
                } catch (Exception e) {
                    // Any reflection or access failure is logged and otherwise ignored.
                    PrintLog.logInfo("DetongFactory", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle failed " + e.getMessage());
                }
            }
        }, 1000);
        return true;
    }
}
