/*
 * Carries data from a GATT callback and dispatches it as event 258 to the callback's owner, but
 * only if that gatt is still the owner's current one, so a replaced connection's events are
 * dropped.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;

final class GattDataTask implements Runnable {
    private BluetoothBlePrinter.GattCallback owner;
    private BluetoothGatt gatt;
    private byte[] data;

    public GattDataTask(BluetoothBlePrinter.GattCallback owner, BluetoothGatt gatt, byte[] data) {
        super();
        this.owner = owner;
        this.gatt = gatt;
        this.data = data;
    }

    @Override
    public final void run() {
        if (this.owner.owner.isCurrentGatt(this.gatt)) {
            this.owner.owner.dispatchEventWithArg(258, 0, this.data);
        }
    }
}
