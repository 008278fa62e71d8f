/*
 * Runs after connectGatt returns. A null gatt sends the printer to state 16777216 and reports
 * Disconnected. Otherwise it stores device and gatt under the printer's lock, the same lock
 * isCurrentGatt reads under, and resets packetSize to 20 for the new link.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

import com.syrovia.printer.IDzPrinter;

public final class ConnectResultTask implements Runnable {
    private ConnectTask connectTask;
    private BluetoothGatt gatt;

    public ConnectResultTask(final ConnectTask connectTask, final BluetoothGatt gatt) {
        this.connectTask = connectTask;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        if (gatt == null) {
            connectTask.owner.dispatchEvent(16777216);
            connectTask.owner.onPrinterState(connectTask.device, IDzPrinter.PrinterState.Disconnected);
        } else {
            synchronized (connectTask.owner) {
                connectTask.owner.device = connectTask.device;
                connectTask.owner.gatt = gatt;
                connectTask.owner.packetSize = 20;
            }
        }
    }
}
