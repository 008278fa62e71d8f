/*
 * Supplies the parts for one printer type: the info setter and getter are new objects built with
 * type, and the print task comes from a static accessor chosen by type, with 1 and 2 each mapped
 * to their own and any other value falling back to DefaultPrintTask.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterModelFactory2 extends PrinterModelFactory3 {
    public PrinterModelFactory2(int printerType) {
        super(printerType);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new OldPrinterController(type);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new GenericPrinterInfo(type);
    }

    @Override
    public PrintTask createPrintTask() {
        if (type == 1) {
            return PrinterSingleton.getInstance8();
        }
        if (type == 2) {
            return Dpi96PrintTask.getInstance();
        }
        return DefaultPrintTask.getInstance();
    }


}
