/*
 * Dispatches event 257 with the captured state to the callback's owner, but only while the
 * captured gatt is still its current one, so events from an older gatt are dropped.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class GattStatusErrorTask implements Runnable {
    private BluetoothBlePrinter.GattCallback owner;
    private BluetoothGatt gatt;
    private int state;

    public GattStatusErrorTask(BluetoothBlePrinter.GattCallback owner, BluetoothGatt gatt, int newState) {
        super();
        this.owner = owner;
        this.gatt = gatt;
        this.state = newState;
    }

    @Override
    public final void run() {
        if (this.owner.owner.isCurrentGatt(this.gatt)) {
            this.owner.owner.dispatchEventWithArg(257, this.state);
        }
    }
}
