/*
 * Dispatches event 16777216 to the hardware state machine with arg 1 and Success progress.
 */
package com.syrovia.printer;

public final class PrinterProgressRunnable implements Runnable
{
    private DzPrinter printer;

    public PrinterProgressRunnable(DzPrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void run()
    {
        printer.mHardware.dispatchEventWithArg(16777216, 1, IDzPrinter.GeneralProgress.Success);
    }
}
