package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class GattDataTask implements Runnable {
    private BleConnection.GattCallbackHost owner;
    private BluetoothGatt gatt;
    private byte[] data;

    public GattDataTask(BleConnection.GattCallbackHost owner, BluetoothGatt gatt, byte[] data) {
        super();
        this.owner = owner;
        this.gatt = gatt;
        this.data = data;
    }

    @Override
    public final void run() {
        // The same array reference goes out under message 258 with arg 0, and only for the current
        // gatt.
        if (this.owner.handler.isCurrent(this.gatt)) {
            this.owner.handler.dispatch(258, 0, this.data);
        }
    }
}
