/*
 * Sets the pairing PIN on a Bluetooth device. The PIN comes from the printer's mBondRequest at the
 * moment run executes, not when the runnable is built.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;

import com.syrovia.bluetooth.BluetoothUtils;

public final class DeviceConnectRunnable implements Runnable
{
    private DzPrinter printer;
    private BluetoothDevice device;

    public DeviceConnectRunnable(DzPrinter printer, BluetoothDevice device) {
        this.printer = printer;
        this.device = device;
    }

    @Override
    public final void run()
    {
        BluetoothUtils.setDevicePin(device, printer.mBondRequest.pinCode);
    }
}
