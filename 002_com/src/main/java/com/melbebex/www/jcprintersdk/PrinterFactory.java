/*
 * Chooses printer helpers from the protocol number kept in version: each getInfoSetter call builds
 * a LegacyPrinterSetter with that number and each getInfoGetter call a new ProtocolV4Printer.
 * getPrintTask returns SinglePrinterTask for version 1, WideLabelLayout for 2 and up, and
 * PageSizeTaskV3 below 1, each from its getInstance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactory extends AbstractPrinterBase {
    public PrinterFactory(int printerProtocol) {
        this.version = printerProtocol;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new LegacyPrinterSetter(this.version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new ProtocolV4Printer();
    }

    @Override
    public PrintTask getPrintTask() {
        if (this.version == 1) {
            return SinglePrinterTask.getInstance();
        }
        return this.version >= 2 ? WideLabelLayout.getInstance() : PageSizeTaskV3.getInstance();
    }
}
