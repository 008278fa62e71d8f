/*
 * Runnable that posts event 258 with the captured byte array to the owning printer, but only while
 * the captured GATT is still the printer's current one, so data queued for a replaced GATT is
 * dropped.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class GattDataNotifier implements Runnable {
    private BluetoothBlePrinter.GattCallback owner;

    private BluetoothGatt gatt;

    private byte[] data;

    public GattDataNotifier(final BluetoothBlePrinter.GattCallback gattComm, final BluetoothGatt bluetoothGatt, final byte[] data) {
        super();
        this.owner = gattComm;
        this.gatt = bluetoothGatt;
        this.data = data;
    }

    @Override
    public final void run() {
        if (this.owner.owner.isCurrentGatt(this.gatt)) {
            this.owner.owner.dispatchEventWithArg(258, 0, this.data);
        }
    }
}
