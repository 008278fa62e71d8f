/*
 * Concrete PrinterProvider that hands out the default collaborators, an info setter, an info
 * getter and a print task, each taken from a separate static factory method, with no per-instance
 * state or model type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class DefaultPrinterFactory extends PrinterProvider {

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return PrinterInfoSetterFactory2.createDefaultInfoSetter();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return GetterFactory.createInfoGetter();
    }

    @Override
    public PrintTask createPrintTask() {
        return PrintTaskProvider2.getPrintTask();
    }
}
