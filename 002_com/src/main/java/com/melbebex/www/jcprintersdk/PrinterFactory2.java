/*
 * Picks printer objects by protocol version: a new SettingsPrinter and LegacyPrinterInfoFetcher on
 * each call, and a shared print task chosen by version.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印机的工厂类
 */
public class PrinterFactory2 extends PrinterFactoryByModel {

    public PrinterFactory2(int version) {
        super(version);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new SettingsPrinter(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new LegacyPrinterInfoFetcher(version);
    }

    @Override
    public PrintTask getPrintTask() {
        // Version 1 maps to PrintTaskB16 and 2 to PrinterHelper; any other value, e.g. 0 or 3,
        // falls through to SingleSendPrinter.
        if (version == 1) {
            return PrintTaskB16.getInstance();
        } else if (version == 2) {
            return PrinterHelper.getInstance4();
        } else {
            return SingleSendPrinter.getInstance2();
        }
    }

}
