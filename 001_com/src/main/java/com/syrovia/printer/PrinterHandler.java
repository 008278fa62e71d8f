package com.syrovia.printer;

import com.syrovia.common.MessageHandler;

final class PrinterHandler extends MessageHandler {

    private DzPrinter printer;

    public PrinterHandler(DzPrinter printer, String name) {
        super(name);
        this.printer = printer;
    }

    /**
     * Lets the printer see every message first; the return value still comes from the base
     * handler.
     */
    @Override
    public final int onMessage(int type, int subType, Object value) {
        printer.onMessage(type, subType, value);
        return super.onMessage(type, subType, value);
    }

    /**
     * Routing is left entirely to the printer; the base dispatch is not called.
     */
    @Override
    public final int dispatchMessage(int type, int sn, int subType, Object value) {
        return printer.dispatchMessage(type, sn, subType, value);
    }
}
