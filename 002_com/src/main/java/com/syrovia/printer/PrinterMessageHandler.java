/*
 * The action state machine for the printer. Each event sent through dispatchEventWithArg first
 * passes to printer.handleGlobalEvent and then to normal dispatch, where state events are handled
 * by printer.handleActionState.
 */
package com.syrovia.printer;

import com.syrovia.common.StateMachine;

public final class PrinterMessageHandler extends StateMachine
{
    private DzPrinter printer;

    public PrinterMessageHandler(DzPrinter printer, String name) {
        super(name);
        this.printer = printer;
    }

    @Override
    public final int dispatchEventWithArg(int what, int arg, Object obj)
    {
        printer.handleGlobalEvent(what, arg, obj);
        return super.dispatchEventWithArg(what, arg, obj);
    }

    @Override
    public final int onStateEvent(int what, int arg1, int arg2, Object obj)
    {
        return printer.handleActionState(what, arg1, arg2, obj);
    }
}
