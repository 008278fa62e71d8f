/*
 * Builds per-type helpers from the stored printerType. Every type gets the same setter and getter
 * classes.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactory extends AbstractPrinterTask {
    public PrinterFactory(int printerType) {
        this.printerType = printerType;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new PrinterInfoSetterV1(this.printerType);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new RfidSupportedPrinter(this.printerType);
    }

    @Override
    public PrintTask createPrintTask() {
        int type = this.printerType;
        if (type == 1) {
            return PrinterHead384.getInstance();
        }
        // Type 1 gets PrinterHead384, type 2 and higher get BasePrinter2, and 0 or negative types
        // get JcPrintTask.
        return type >= 2 ? BasePrinter2.getInstance() : JcPrintTask.getInstance();
    }
}
