/*
 * A state machine for bonding that calls DzPrinter.prepare before each dispatchEventWithArg and
 * delegates every state event to printer.handleBondState, returning its result.
 */
package com.syrovia.printer;

import com.syrovia.common.StateMachine;

public final class BondMessageHandler extends StateMachine
{
    private DzPrinter printer;

    public BondMessageHandler(DzPrinter printer, String name) {
        super(name);
        this.printer = printer;
    }

    @Override
    public final int dispatchEventWithArg(int what, int arg, Object obj)
    {
        DzPrinter.prepare();
        return super.dispatchEventWithArg(what, arg, obj);
    }

    @Override
    public final int onStateEvent(int what, int arg1, int arg2, Object obj)
    {
        return printer.handleBondState(what, arg1, arg2, obj);
    }
}
