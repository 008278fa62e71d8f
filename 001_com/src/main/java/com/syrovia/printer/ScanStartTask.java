package com.syrovia.printer;

final class ScanStartTask implements Runnable {

    private DzPrinter printer;

    public ScanStartTask(DzPrinter printer) {
        this.printer = printer;
    }

    /**
     * Wraps startDiscovery(true) so it can be posted instead of run inline.
     */
    @Override
    public final void run() {
        printer.startDiscovery(true);
    }
}
