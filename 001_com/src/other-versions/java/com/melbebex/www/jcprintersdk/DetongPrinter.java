/*
 * Wraps an LPAPI instance as a printer factory that gives out only its print task, since the info
 * setter and getter are both null. The constructor builds a state listener, makes sure the calling
 * thread has a Looper, then creates the LPAPI instance and an LpapiPrintTask around it. The
 * listener turns connection changes and print progress into calls on that task and on the user's
 * Callback. On connect it sets pixels per mm from the printer's DPI.
 */
package com.melbebex.www.jcprintersdk;

import android.os.Looper;

import com.syrovia.lpapi.LPAPI;
import com.syrovia.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class DetongPrinter extends AbstractPrinterFactory {

    public Callback callback;
    public LpapiPrintTask printTask;
    public LPAPI lpapi;
    public LPAPI.Callback lpCallback;

    /**
     * The callback is stored before initLpapi so that the listener can reach it as soon as events
     * arrive.
     */
    public DetongPrinter(Callback callback) {
        this.callback = callback;
        this.initLpapi();
    }

    public LPAPI getLpapi() {
        return this.lpapi;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return null;
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return null;
    }

    @Override
    public PrintTask createPrintTask() {
        return this.printTask;
    }

    public final void initLpapi() {

        lpCallback = new LPAPI.Callback() {
            @Override
            public void onStateChange(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterState printerState) {
                switch (printerState) {
                    case Connected:
                    // Both connected states are handled the same way. A DPI of 203 gives 8 pixels
                    // per mm and 300 gives 12. Any other DPI leaves the task's current value
                    // unchanged.
                    case Connected2: {
                        // 根据打印机DPI设置每毫米像素数
                        IDzPrinter.PrinterInfo printerInfo = lpapi.getPrinterInfo();
                        int dpi = printerInfo.deviceDPI;
                        String address = printerInfo.deviceAddress;
                        if (203 == dpi) {
                            printTask.setPixelsPerMm(8);
                        } else if (300 == dpi) {
                            printTask.setPixelsPerMm(12);
                        }
                        if (callback != null) {
                            callback.onConnectSuccess(address);
                        }
                        break;
                    }
                    case Disconnected: {
                        // 连接断开
                        if (ProtocolConstants.disconnectFlag == 0) {
                            if (callback != null) {
                                callback.onDisConnect();
                            }
                        } else {
                            ProtocolConstants.disconnectFlag = 0;
                        }
                        PrintLog.log("DetongFactory", "keepConnectionInBackground", "detong断开连接");
                        // The task gets a Cancelled failure on every disconnect, whether or not
                        // the user callback was told.
                        printTask.handleError(IDzPrinter.PrintFailReason.Cancelled);
                        break;
                    }
                }
            }

            @Override
            public void onProgressInfo(IDzPrinter.ProgressInfo progressInfo, Object o) {

            }

            @Override
            public void onPrinterDiscovery(IDzPrinter.PrinterAddress printerAddress, IDzPrinter.PrinterInfo printerInfo) {

            }

            @Override
            public void onPrintProgress(IDzPrinter.PrinterAddress printerAddress, Object o, IDzPrinter.PrintProgress printProgress, Object o1) {
                // Only Success and Failed are acted on; every other progress value is ignored. On
                // failure the last argument is passed through as the error.
                switch (printProgress) {
                    case Success:
                        printTask.handlePrintSuccess();
                        break;
                    case Failed:
                        printTask.handleError(o1);
                        break;
                }
            }
        };
        try {
            // Errors from Looper.prepare are printed and ignored. The finally block still creates
            // lpapi and printTask, so the factory is usable either way.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lpapi = LPAPI.Factory.createInstance(lpCallback);
            printTask = new LpapiPrintTask(lpapi);
        }
    }
}
