package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Each call builds a new LabelPrinterInfoSetterV2 setter or ProtocolV1Task getter with the inherited
 * version. The print task comes from TrimmingPrintTask.getInstance().
 */
public class PrinterComponentFactory4 extends PrinterFactoryByModel {

    public PrinterComponentFactory4(int softWareVersion) {
        super(softWareVersion);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new LabelPrinterInfoSetterV2(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new ProtocolV1Task(version);
    }

    @Override
    public PrintTask getPrintTask() {
        return TrimmingPrintTask.getInstance();
    }
}
