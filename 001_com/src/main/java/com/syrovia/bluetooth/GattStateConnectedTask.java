package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class GattStateConnectedTask implements Runnable {
    private BleConnection.GattCallbackHost owner;
    private BluetoothGatt gatt;
    private int state;

    public GattStateConnectedTask(BleConnection.GattCallbackHost owner, BluetoothGatt gatt, int newState) {
        super();
        this.owner = owner;
        this.gatt = gatt;
        this.state = newState;
    }

    @Override
    public final void run() {
        // Events for a gatt the handler no longer reports as current are dropped instead of
        // dispatched as message 2.
        if (this.owner.handler.isCurrent(this.gatt)) {
            this.owner.handler.dispatch(2, this.state);
        }
    }
}
