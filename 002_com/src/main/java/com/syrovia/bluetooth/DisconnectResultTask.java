/*
 * Final step of disconnect, run once the gatt is closed. It moves the printer to state 16777216
 * and reports Disconnected for the device that was connected.
 */
package com.syrovia.bluetooth;

import com.syrovia.printer.IDzPrinter;

public final class DisconnectResultTask implements Runnable {
    private DisconnectTask disconnectTask;

    public DisconnectResultTask(final DisconnectTask disconnectTask) {
        this.disconnectTask = disconnectTask;
    }

    @Override
    public final void run() {
        disconnectTask.owner.dispatchEvent(16777216);
        disconnectTask.owner.onPrinterState(disconnectTask.device, IDzPrinter.PrinterState.Disconnected);
    }
}
