package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class GattStateDisconnectedTask implements Runnable {
    private BleConnection.GattCallbackHost owner;
    private BluetoothGatt gatt;
    private int state;

    public GattStateDisconnectedTask(BleConnection.GattCallbackHost owner, BluetoothGatt gatt, int newState) {
        super();
        this.owner = owner;
        this.gatt = gatt;
        this.state = newState;
    }

    @Override
    public final void run() {
        // Message 3 with the new state goes out only while this gatt is still the handler's
        // current one.
        if (this.owner.handler.isCurrent(this.gatt)) {
            this.owner.handler.dispatch(3, this.state);
        }
    }
}
