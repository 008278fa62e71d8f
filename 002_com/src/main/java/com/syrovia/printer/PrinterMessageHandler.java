package com.syrovia.printer;

import com.syrovia.common.MessageListener;

/**
 * Queue whose messages are handled by DzPrinter.handleMainEvent.
 */
public final class PrinterMessageHandler extends MessageListener
{
    private DzPrinter printer;

    public PrinterMessageHandler(DzPrinter printer, String name) {
        super(name);
        this.printer = printer;
    }

    @Override
    public final int postMessage(int what, int arg, Object obj)
    {
        // Every post is first forwarded to the bond machine, then also queued here.
        printer.forwardToBondFsm(what, arg, obj);
        return super.postMessage(what, arg, obj);
    }

    @Override
    public final int handleMessage(int what, int arg1, int arg2, Object obj)
    {
        return printer.handleMainEvent(what, arg1, arg2, obj);
    }
}
