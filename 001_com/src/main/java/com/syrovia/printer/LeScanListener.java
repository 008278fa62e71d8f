package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LeScanListener implements BluetoothAdapter.LeScanCallback {

    public final DzPrinter printer;

    public LeScanListener(DzPrinter printer) {
        this.printer = printer;
    }

    /**
     * Results that arrive after mLeScanCallback is cleared are dropped. Found devices are posted to the
     * printer rather than handled inside this callback.
     */
    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (printer.mLeScanCallback != null) {
            IDzPrinter2.DiscoveriedPrinter address = DzPrinter.toDiscoveriedPrinter(device, Integer.valueOf(rssi));
            if (address != null) {
                printer.postRunnable(new LeDeviceFoundTask(this, address));
            }
        }
    }
}
