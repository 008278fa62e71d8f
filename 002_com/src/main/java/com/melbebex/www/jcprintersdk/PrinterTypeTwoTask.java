/*
 * Singleton print task that keeps its parent's page sending and remaps error code 4352 to 3840
 * before passing the error to the inherited handleException.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;

public class PrinterTypeTwoTask extends BothSidesTrimmer {
    public static PrinterTypeTwoTask instance;

    public static PrinterTypeTwoTask getInstance7() {
        if (instance == null) {
            synchronized (PrinterTypeTwoTask.class) {
                if (instance == null) {
                    instance = new PrinterTypeTwoTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageInfo(PageQuantity pageQuantity) {
        super.sendPageInfo(pageQuantity);
    }



    @Override
    public void onPrinterError(JCPrinter.PrinterException error) {
        // Only 4352 is remapped; every other code reaches handleException unchanged.
        if (error.errorCode == 4352) {
            error.errorCode = 3840;
        }
        super.handleException(error);
    }
}
