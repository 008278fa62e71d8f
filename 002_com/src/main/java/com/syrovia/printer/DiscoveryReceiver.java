/*
 * A broadcast receiver for classic discovery. On device-found and name-changed broadcasts it
 * builds a discovered printer from the device and its RSSI, and posts a DiscoveryNotifyRunnable.
 * mDiscoveryReceiver is checked here and again in the runnable, so a result is dropped if that
 * field is cleared at either point.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DiscoveryReceiver extends BroadcastReceiver
{
    public final DzPrinter printer;

    public DiscoveryReceiver(DzPrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (printer.mDiscoveryReceiver != null) {
            String action = intent.getAction();
            if ("android.bluetooth.device.action.FOUND".equalsIgnoreCase(action) || "android.bluetooth.device.action.NAME_CHANGED".equalsIgnoreCase(action)) {
                IDzPrinter2.DiscoveriedPrinter dp = DzPrinter.toDiscoveriedPrinter((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), DzPrinter.getRssiFromIntent(intent));
                // Devices that toDiscoveriedPrinter rejects come back null and are skipped.
                if (dp != null) {
                    printer.postRunnable(new DiscoveryNotifyRunnable(this, dp));
                }
            }
        }
    }
}
