/*
 * Concrete PrinterProvider that hands each of its three factory methods to a separate static
 * factory. It does not set the inherited type field, so getType returns 0 unless the field is
 * assigned elsewhere.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class DefaultPrinterProvider extends PrinterProvider {
    @Override
    public PrinterInfoSetter createInfoSetter() {
        return PrinterInfoSetterFactory.create();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return PrinterInfoGetterFactory2.createInfoGetter();
    }

    @Override
    public PrintTask createPrintTask() {
        return PrintTaskFactory.getPrintTask();
    }
}
