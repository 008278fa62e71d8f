/*
 * Wraps an LPAPI instance as a printer component factory. The constructor stores the caller's
 * Callback and runs initPrinter, which builds an LPAPI.Callback listener, makes sure the current
 * thread has a Looper, and then creates the LPAPI instance and an LpapiPrintTask bound to it. The
 * listener turns connection-state changes and print progress into calls on that task and on the
 * stored Callback. getPrintTask hands out that same task, while the info setter and getter are
 * null here.
 */
package com.melbebex.www.jcprintersdk;

import android.os.Looper;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 基于LPAPI的打印机组件工厂
 */
public class DetongPrinterFactory extends PrinterComponentFactory {
    /**
     * Created in initPrinter's finally block; the listener reads it back when a connection is
     * made, to query printer info.
     */
    public LPAPI lpapi;
    public Callback callback;
    public LPAPI.Callback lpapiCallback;
    public LpapiPrintTask detongTask;

    public LPAPI getLpapiInstance(){
        return this.lpapi;
    }

    public DetongPrinterFactory(Callback callback) {
        this.callback = callback;
        initPrinter();
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        // This factory offers no info setter or getter, so callers receive null from both.
        return null;
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return null;
    }

    @Override
    public PrintTask getPrintTask() {
        return detongTask;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 初始化打印机相关信息
     */
    public final void initPrinter(){

        lpapiCallback = new LPAPI.Callback() {

            @Override
            public void onPrinterDiscovery(IDzPrinter.PrinterAddress curPrinter, IDzPrinter.PrinterInfo printerInfo) {

            }

            @Override
            public void onProgressInfo(IDzPrinter.ProgressInfo arg0, Object arg1) {

            }

            @Override
            public void onStateChange(IDzPrinter.PrinterAddress arg0, IDzPrinter.PrinterState arg1) {
                PrintLog.logInfo("DetongFactory", "onStateChange", "\u8fde\u63a5\u72b6\u6001\uff1a" + arg1);
                switch (arg1) {
                    // No break here, so Connected falls through and is handled exactly like
                    // Connected2.
                    case Connected:

                case Connected2:
                    IDzPrinter.PrinterInfo curPrinterInfo = DetongPrinterFactory.this.lpapi.getPrinterInfo();
                    int dpi = curPrinterInfo.deviceDPI;
                    // The device address, not a model field, is what gets passed to
                    // onConnectSuccess.
                    String modelName = curPrinterInfo.deviceAddress;
                    // Maps resolution to dots per mm: 203 dpi gives 8 and 300 dpi gives 12. Any
                    // other dpi leaves the task's earlier value unchanged.
                    if (203 == dpi) {
                        detongTask.setDotsPerMm(8);
                    } else if (300 == dpi) {
                        detongTask.setDotsPerMm(12);
                    }
                    if (null != callback) {
                        callback.onConnectSuccess(modelName,0);
                    }
                    break;

                case Disconnected:
                    // The disconnect is reported to the caller only when PrintCommands.retryCount
                    // is zero. Otherwise the counter is reset to zero and the caller is not told.
                    if (PrintCommands.retryCount == 0){
                        if (null != callback) {
                            callback.onDisConnect();
                        }
                    }else {
                        PrintCommands.retryCount = 0;
                    }
                    DetongPrinterFactory.this.lpapi.closePrinter();
                    PrintLog.logInfo("DetongFactory", "keepConnectionInBackground", "detong\u65ad\u5f00\u8fde\u63a5");
                    // Runs after the printer is closed, so any pending job on the task ends as
                    // Cancelled.
                    detongTask.handleException(IDzPrinter.PrintFailReason.Cancelled);
                    break;
                }
            }

            @Override
            public void onPrintProgress(IDzPrinter.PrinterAddress arg0, Object arg1, IDzPrinter.PrintProgress arg2, Object arg3) {
                // Only Failed and Success are acted on; every other progress state is ignored.
                switch (arg2) {
                    case Failed:
                        detongTask.handleException(arg3);
                        break;
                    case Success:
                        detongTask.onPrintSuccess();
                        break;

                }

            }
        };
        try {
            // prepare is called only when the thread has no Looper, because preparing a thread
            // that already has one throws.
            if (null == Looper.myLooper()) {
                Looper.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the LPAPI instance and its task are created even if preparing
            // the Looper threw.
            lpapi = LPAPI.Factory.createInstance(lpapiCallback);
            detongTask = new LpapiPrintTask(lpapi);
        }
    }

}
