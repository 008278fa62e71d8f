/*
 * Its only work is calling printer.releaseWakeLock with true, so that call can be queued like any
 * task.
 */
package com.syrovia.printer;

public final class PrinterStartRunnable implements Runnable
{
    private DzPrinter printer;

    public PrinterStartRunnable(DzPrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void run() {
        printer.releaseWakeLock(true);
    }
}
