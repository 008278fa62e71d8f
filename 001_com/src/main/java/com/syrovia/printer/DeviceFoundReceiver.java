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
     * Ignored once mDiscoveryReceiver is cleared. Both found and name-changed broadcasts are
     * reported, with the action compared case-insensitively. Devices that toDiscoveriedPrinter
     * turns into null are skipped.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (printer.mDiscoveryReceiver != null) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action) || BluetoothDevice.ACTION_NAME_CHANGED.equalsIgnoreCase(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Integer rssi = DzPrinter.getRssiFromIntent(intent);
                IDzPrinter2.DiscoveriedPrinter address = DzPrinter.toDiscoveriedPrinter(device, rssi);
                if (address != null)
                {
                    printer.postRunnable(new DeviceDiscoveryTask(this, address));
                }
            }
        }
    }
}
