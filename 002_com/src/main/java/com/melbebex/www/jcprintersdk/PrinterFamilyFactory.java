/*
 * Supplies one printer family's parts. Each call builds a new VolumePrinterSetter or
 * VolumeAwarePrinterInfoGetter with the inherited version, while getPrintTask always hands back
 * the same DefaultPrintTask instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFamilyFactory extends PrinterFactoryByModel {
    public PrinterFamilyFactory(int version) {
        super(version);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new VolumePrinterSetter(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new VolumeAwarePrinterInfoGetter(version);
    }

    @Override
    public PrintTask getPrintTask() {
        return DefaultPrintTask.getInstance13();
    }
}
