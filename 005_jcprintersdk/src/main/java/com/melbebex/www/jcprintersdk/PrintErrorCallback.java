/*
 * Sits between the print task and the app's callback. An error event first changes the
 * controller's printState and pauses or stops the job, and is then posted to the main thread as
 * ErrorPauseTask or ErrorStopTask. All other events go to the app's callback directly on the
 * calling thread.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnBaseData;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;

public class PrintErrorCallback implements GlobalCallback {
    public final PrintController printController;

    public PrintErrorCallback(PrintController printController) {
        this.printController = printController;
    }

    @Override
    public void sdkCallback(OnBaseData obj) {
        if (obj instanceof OnPrintError) {
            OnPrintError onPrintError = (OnPrintError) obj;
            // State 4 is set first because pausePrint accepts only states 1 and 4.
            printController.printState = 4;
            //低8位为类型，高8位为错误码
//                            0x01：打印暂停类型
//                            0x02：打印停止类型
            if (ErrorChecker.isPausableError(onPrintError.errorCode)) {
                printController.pausePrint();
                PrintController.getMainHandler(printController).post(new ErrorPauseTask(this,onPrintError));
            } else {
                // Recoverable errors skip cancelPrint, but both kinds end with state 0 and the
                // print executor interrupted.
                if (!ErrorChecker.isRecoverableError(onPrintError.errorCode)) {
                    try {
                        printController.cancelPrint();
                    } catch (Exception ignore) {
                    }
                }
                printController.printState = 0;
                if (PrintController.getPrintExecutor(printController) != null) {
                    PrintController.getPrintExecutor(printController).shutdownNow();
                }
                PrintController.getMainHandler(printController).post(new ErrorStopTask(this,onPrintError));
            }
        } else {
            printController.userCallback.sdkCallback(obj);
        }
    }
}
