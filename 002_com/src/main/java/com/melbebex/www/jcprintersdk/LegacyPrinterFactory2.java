/*
 * Supplies the settings, info and print-task objects for one printer version. The setter and
 * getter are created anew on each call, while the print task comes from
 * BasePrinterSingleton.getInstance8.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Pairs BasicPrinterSetter with DefaultResponse. version must be set before getInfoSetter, which
 * passes it on.
 */
public class LegacyPrinterFactory2 extends AbstractPrinterBase {

    public LegacyPrinterFactory2(int version) {
        this.version = version;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        // Built with the version passed to the constructor.
        return new BasicPrinterSetter(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // Takes no version, unlike the setter.
        return new DefaultResponse();
    }

    @Override
    public PrintTask getPrintTask() {
        return BasePrinterSingleton.getInstance8();
    }
}
