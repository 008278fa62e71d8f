/*
 * Runnable that posts event 5 to the owning printer, carrying the captured state and the value
 * boxed as an Integer, but only while the captured GATT is still the printer's current one, so
 * work queued for a replaced GATT is dropped.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class GattValueNotifier implements Runnable {
    private BluetoothBlePrinter.GattCallback owner;

    private BluetoothGatt gatt;

    private int state;

    private int value;

    public GattValueNotifier(final BluetoothBlePrinter.GattCallback gattComm, final BluetoothGatt bluetoothGatt, final int state, final int value) {
        super();
        this.owner = gattComm;
        this.gatt = bluetoothGatt;
        this.state = state;
        this.value = value;
    }

    @Override
    public final void run() {
        if (this.owner.owner.isCurrentGatt(this.gatt)) {
            this.owner.owner.dispatchEventWithArg(5, this.state, Integer.valueOf(this.value));
        }
    }
}
