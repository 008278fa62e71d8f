/*
 * Dispatches event 5 with a state and a boxed int value to the callback's owner, but only while
 * the captured gatt is still its current one; events from an older gatt are discarded.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class GattIntValueTask implements Runnable {
    private BluetoothBlePrinter.GattCallback owner;
    private BluetoothGatt gatt;
    private int state;
    private int value;

    public GattIntValueTask(BluetoothBlePrinter.GattCallback owner, BluetoothGatt gatt, int newState, int value) {
        super();
        this.owner = owner;
        this.gatt = gatt;
        this.state = newState;
        this.value = value;
    }

    @Override
    public final void run() {
        if (this.owner.owner.isCurrentGatt(this.gatt)) {
            this.owner.owner.dispatchEventWithArg(5, this.state, Integer.valueOf(this.value));
        }
    }
}
