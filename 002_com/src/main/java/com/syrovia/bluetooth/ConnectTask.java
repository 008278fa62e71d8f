/*
 * Opens the GATT connection with autoConnect false, giving it a fresh GattCallback bound to the
 * printer. It then posts the returned gatt, null or not, to the printer's handler as a
 * ConnectResultTask.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public final class ConnectTask implements Runnable {
    public final BluetoothBlePrinter owner;
    public final BluetoothDevice device;

    public ConnectTask(final BluetoothBlePrinter printer, final BluetoothDevice device) {
        owner = printer;
        this.device = device;
    }

    @Override
    public final void run() {
        final BluetoothGatt gatt;
        gatt = device.connectGatt(owner.context, false, owner.new GattCallback());
        owner.postToHandler(new ConnectResultTask(this, gatt));
    }
}
