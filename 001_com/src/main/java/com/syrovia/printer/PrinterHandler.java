/*
 * State machine tied to one DzPrinter. Each dispatched event goes first to the printer's global
 * event handler and then to normal dispatch. State events are answered by the printer's
 * action-state handler.
 */
package com.syrovia.printer;

import com.syrovia.common.StateMachine;

final class PrinterHandler extends StateMachine {

    private DzPrinter printer;

    public PrinterHandler(DzPrinter printer, String name) {
        super(name);
        this.printer = printer;
    }

    @Override
    public final int dispatchEventWithArg(int type, int subType, Object value) {
        printer.handleGlobalEvent(type, subType, value);
        return super.dispatchEventWithArg(type, subType, value);
    }

    @Override
    public final int onStateEvent(int type, int sn, int subType, Object value) {
        return printer.handleActionState(type, sn, subType, value);
    }
}
