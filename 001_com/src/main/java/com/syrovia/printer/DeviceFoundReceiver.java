package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DeviceFoundReceiver extends BroadcastReceiver {

    public final DzPrinter printer;

    public DeviceFoundReceiver(DzPrinter printer) {
        this.printer = printer;
    }

    /**
     * Ignored once discoveryReceiver is cleared. Both found and name-changed broadcasts are
     * reported, with the action compared case-insensitively. Devices that createDiscoveredPrinter
     * turns into null are skipped.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (printer.discoveryReceiver != null) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action) || BluetoothDevice.ACTION_NAME_CHANGED.equalsIgnoreCase(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Integer rssi = DzPrinter.getRssi(intent);
                IDzPrinter2.DiscoveriedPrinter address = DzPrinter.createDiscoveredPrinter(device, rssi);
                if (address != null)
                {
                    printer.post(new DeviceDiscoveryTask(this, address));
                }
            }
        }
    }
}
