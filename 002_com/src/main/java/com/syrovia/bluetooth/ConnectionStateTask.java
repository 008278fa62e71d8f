/*
 * Delivers a connection state change, but only if its gatt is still the printer's current one.
 * With GATT_SUCCESS it dispatches event 1 carrying the new state, and only a disconnected state
 * goes on to call disconnect. A non-zero status calls disconnect without dispatching, whatever the
 * state.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public final class ConnectionStateTask implements Runnable {
    private BluetoothGatt gatt;
    private int status;
    private int state;
    private BluetoothBlePrinter.GattCallback callback;

    public ConnectionStateTask(BluetoothBlePrinter.GattCallback memberCallback, BluetoothGatt memberGatt, int memberStatus, int memberState) {
        callback = memberCallback;
        gatt = memberGatt;
        status = memberStatus;
        state = memberState;
    }

    @Override
    public final void run() {
        if (callback.owner.isCurrentGatt(gatt)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.owner.dispatchEventWithArg(1, state, null);
                if (state != BluetoothProfile.STATE_DISCONNECTED) {
                    return;
                }
            }
            callback.owner.disconnect();
        }
    }
}
