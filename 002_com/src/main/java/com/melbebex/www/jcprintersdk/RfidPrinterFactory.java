/*
 * Supplies the objects for one printer version: a BasicInfoSetter with the constructor's version,
 * a new RfidInfoGetter on each call, and the print task from TrimmingMarginProvider.getInstance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class RfidPrinterFactory extends AbstractPrinterBase {

    public RfidPrinterFactory(int version) {
        this.version = version;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new BasicInfoSetter(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new RfidInfoGetter();
    }

    @Override
    public PrintTask getPrintTask() {
        return TrimmingMarginProvider.getInstance();
    }
}
