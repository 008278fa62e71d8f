package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class GattIntValueTask implements Runnable {
    private BleConnection.GattCallbackHost owner;
    private BluetoothGatt gatt;
    private int state;
    private int value;

    public GattIntValueTask(BleConnection.GattCallbackHost owner, BluetoothGatt gatt, int newState, int value) {
        super();
        this.owner = owner;
        this.gatt = gatt;
        this.state = newState;
        this.value = value;
    }

    @Override
    public final void run() {
        // The value is boxed as the message object, and nothing is dispatched once this gatt stops
        // being current.
        if (this.owner.handler.isCurrent(this.gatt)) {
            this.owner.handler.dispatch(5, this.state, Integer.valueOf(this.value));
        }
    }
}
