package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class GattValueNotifier implements Runnable {
    private BleConnection.GattController owner;

    private BluetoothGatt gatt;

    private int state;

    private int value;

    public GattValueNotifier(final BleConnection.GattController gattComm, final BluetoothGatt bluetoothGatt, final int state, final int value) {
        super();
        this.owner = gattComm;
        this.gatt = bluetoothGatt;
        this.state = state;
        this.value = value;
    }

    @Override
    public final void run() {
        // The int value travels boxed as event data, and is skipped once another gatt has become
        // the current one.
        if (this.owner.owner.isCurrentGatt(this.gatt)) {
            this.owner.owner.notifyEventData(5, this.state, Integer.valueOf(this.value));
        }
    }
}
