/*
 * Builds the printer helpers for the protocol version stored in the inherited type field, and
 * picks the print task implementation by that version.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterProtocolFactory extends PrinterProvider {
    public PrinterProtocolFactory(int version) {
        this.type = version;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new LegacyPrinter(type);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new LegacyPrinterAdapter(type);
    }

    @Override
    public PrintTask createPrintTask() {
        // Versions below 3 get the Dpi203Spec task; version 3 and above get PrintTaskV3.
        return type < 3 ? Dpi203Spec.getInstance() : PrintTaskV3.getInstance();
    }
}
