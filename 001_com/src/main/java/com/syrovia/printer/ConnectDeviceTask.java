/*
 * Runnable that, when run, sets the pairing PIN of its Bluetooth device to the pin code held in
 * the printer's current bond request.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;

import com.syrovia.bluetooth.BluetoothUtils;

final class ConnectDeviceTask implements Runnable {

    private DzPrinter printer;
    private BluetoothDevice device;

    public ConnectDeviceTask(DzPrinter printer, BluetoothDevice device) {
        this.printer = printer;
        this.device = device;
    }

    @Override
    public final void run() {
        // 设置配对码
        BluetoothUtils.setDevicePin(device, printer.mBondRequest.pinCode);
    }
}
