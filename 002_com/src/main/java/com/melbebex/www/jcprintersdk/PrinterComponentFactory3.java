/*
 * Factory that hands the printer layer its version-specific parts: an info setter built with the
 * stored version, an info getter that needs none, and the shared LabelPageSetup instance as the
 * print task.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterComponentFactory3 extends PrinterComponentFactory {


    public PrinterComponentFactory3(int version) {
        this.version = version;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new LegacyPrinterInfoSetter(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new LegacyPrinterInfoGetter();
    }

    @Override
    public PrintTask getPrintTask() {

        return LabelPageSetup.getInstance();

    }

}
