/*
 * Driver that inherits from PrinterDriver512 and supplies its own helpers; each setter or getter
 * request builds a new PrinterConfigSetter or a ProtocolInfoGetter for this type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterDriver1792 extends PrinterDriver512 {

    public PrinterDriver1792(int type) {
        super(type);
    }

    @Override
    public PrinterInfoSetter getPrinterInfoSetter() {
        return new PrinterConfigSetter();
    }

    @Override
    public PrinterInfoGetter getPrinterInfoGetter() {
        return new ProtocolInfoGetter(type);
    }

    @Override
    public PrintTask getPrintTask() {
        // A type of 1 selects B16PrintTask.getInstance(); every other type, including 0, gets
        // AltPrintTask.getInstance().
        if (type == 1) {
            return B16PrintTask.getInstance();
        } else {
            return AltPrintTask.getInstance();
        }
    }
}
