/*
 * Runnable that posts event 2 with the captured state to the owning printer, but only while the
 * captured GATT is still the printer's current one, so work queued for a replaced GATT is dropped.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class GattConnectedNotifier implements Runnable {
    private BluetoothBlePrinter.GattCallback owner;

    private BluetoothGatt gatt;

    private int state;

    public GattConnectedNotifier(final BluetoothBlePrinter.GattCallback gattComm, final BluetoothGatt bluetoothGatt, final int state) {
        super();
        this.owner = gattComm;
        this.gatt = bluetoothGatt;
        this.state = state;
    }

    @Override
    public final void run() {
        if (this.owner.owner.isCurrentGatt(this.gatt)) {
            this.owner.owner.dispatchEventWithArg(2, this.state, null);
        }
    }
}
