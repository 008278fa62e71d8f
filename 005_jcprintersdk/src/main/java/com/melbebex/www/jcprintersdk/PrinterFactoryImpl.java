/*
 * Hands out the printer objects for one printer type. The info setter and the info getter are
 * built fresh from the stored type on every call, while the print task is whatever
 * BitmapCutPrinter.getInstance() returns.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactoryImpl extends PrinterProvider {

    public PrinterFactoryImpl(int printer) {
        this.type = printer;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new UpgradablePrinter(type);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoAdapter(type);
    }

    @Override
    public PrintTask createPrintTask() {
        return BitmapCutPrinter.getInstance();
    }

}
