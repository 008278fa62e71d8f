/*
 * Builds the parts for one printer model: a PrinterInfoSetterV4 built with the stored version and
 * a PrinterInfoGetterV2, both new on each call. The print task singleton is chosen by that
 * version.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterModelC extends PrinterComponentFactory {


    public PrinterModelC(int version) {
        this.version = version;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterInfoSetterV4(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoGetterV2();
    }

    @Override
    public PrintTask getPrintTask() {
        PrintTask task = null;
        // Version 1 maps to P1PrintTask and 2 to D11PrintTask2. Any other value, including 0 or 3,
        // falls back to PrintTaskDefault.
        if (version == 1) {
            task = P1PrintTask.getInstance();
        } else if (version == 2) {
            task = D11PrintTask2.getInstance();
        } else {
            task = PrintTaskDefault.getInstance();
        }
        return task;
    }
}
