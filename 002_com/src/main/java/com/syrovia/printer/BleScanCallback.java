/*
 * Takes BLE scan results and, while the printer still has an LE scan callback set, turns each
 * device into a discovered printer and posts it as a LeScanNotifyRunnable.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public final class BleScanCallback implements BluetoothAdapter.LeScanCallback
{
    public final DzPrinter printer;

    public BleScanCallback(DzPrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (printer.mLeScanCallback != null) {
            IDzPrinter2.DiscoveriedPrinter dp = DzPrinter.toDiscoveriedPrinter(device, Integer.valueOf(rssi));
            // Devices that toDiscoveriedPrinter rejects come back null and are dropped.
            if (dp != null) {
                printer.postRunnable(new LeScanNotifyRunnable(this, dp));
            }
        }
    }
}
