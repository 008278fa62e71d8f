package com.syrovia.printer;

import com.syrovia.common.MessageListener;

/**
 * Queue whose messages are handled by DzPrinter.handleBondEvent.
 */
public final class BondMessageHandler extends MessageListener
{
    private DzPrinter printer;

    public BondMessageHandler(DzPrinter printer, String name) {
        super(name);
        this.printer = printer;
    }

    @Override
    public final int postMessage(int what, int arg, Object obj)
    {
        // The static hook runs on every post, before the message is queued.
        DzPrinter.onBondMessagePosted();
        return super.postMessage(what, arg, obj);
    }

    @Override
    public final int handleMessage(int what, int arg1, int arg2, Object obj)
    {
        return printer.handleBondEvent(what, arg1, arg2, obj);
    }
}
