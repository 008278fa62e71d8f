/*
 * Closes a gatt that disconnect has already detached from the printer, then posts a
 * DisconnectResultTask to the printer's handler. A failing close is only logged, and the result is
 * posted anyway.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public final class DisconnectTask implements Runnable {
    private BluetoothGatt gatt;
    public final BluetoothBlePrinter owner;
    public final BluetoothDevice device;

    public DisconnectTask(final BluetoothBlePrinter printer, final BluetoothGatt gatt, final BluetoothDevice device) {
        this.owner = printer;
        this.gatt = gatt;
        this.device = device;
    }

    @Override
    public final void run() {
        try {
            gatt.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        owner.postToHandler(new DisconnectResultTask(this));
    }
}
