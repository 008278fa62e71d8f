/*
 * When run, dispatches a Success progress event with sub-type 1 through the printer's hardware
 * state machine.
 */
package com.syrovia.printer;

final class SuccessNotifyTask implements Runnable {

    private DzPrinter printer;

    public SuccessNotifyTask(DzPrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void run() {
        printer.mHardware.dispatchEventWithArg(16777216, 1, IDzPrinter.GeneralProgress.Success);
    }
}
