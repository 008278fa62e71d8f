package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Keeps the PrinterFamilyFactory base but uses VolumePrinterSetterV2 as setter, ProtocolV1Variant
 * as getter, and the PageDataSenderV3 singleton for printing.
 */
public class NewPrinterFamilyFactory extends PrinterFamilyFactory {
    public NewPrinterFamilyFactory(int version) {
        super(version);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new VolumePrinterSetterV2(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new ProtocolV1Variant(version);
    }

    @Override
    public PrintTask getPrintTask() {
        return PageDataSenderV3.getInstance14();
    }
}
