/*
 * Reports a found printer to onPrinterDiscovery, paired with a shown name resolved from its
 * printer address with the flag true.
 */
package com.syrovia.printer;

public final class PrinterDiscoveryRunnable implements Runnable
{
    private IDzPrinter.PrinterInfo info;
    private DzPrinter printer;

    public PrinterDiscoveryRunnable(DzPrinter printer, IDzPrinter.PrinterInfo info) {
        this.printer = printer;
        this.info = info;
    }

    @Override
    public final void run() {
        printer.onPrinterDiscovery(DzPrinter.resolveShownName(info.getPrinterAddress(), true), info);
    }
}
