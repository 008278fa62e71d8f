/*
 * Forwards Bluetooth broadcasts to the printer. Adapter power changes go to onAdapterStateChanged,
 * and bond-state changes and pairing requests go to onBondStateChanged. Each action is matched by
 * its string, ignoring case, and known values are logged before they are forwarded.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BluetoothStateReceiver extends BroadcastReceiver
{
    private DzPrinter printer;

    public BluetoothStateReceiver(DzPrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        int state;
        BluetoothDevice device;
        int bondState;
        if (intent.getAction().equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED")) {
            // The fallback -1 for a missing extra matches no case, so such a broadcast is ignored.
            state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    DzPrinter.logger.info("BluetoothAdapter.STATE_ON");
                    printer.onAdapterStateChanged(BluetoothAdapter.STATE_ON);
                    return;
                // STATE_OFF is only logged and is never passed to onAdapterStateChanged.
                case BluetoothAdapter.STATE_OFF:
                    DzPrinter.logger.info("BluetoothAdapter.STATE_OFF");
                    return;
                case BluetoothAdapter.STATE_TURNING_ON:
                    DzPrinter.logger.info("BluetoothAdapter.STATE_TURNING_ON");
                    printer.onAdapterStateChanged(BluetoothAdapter.STATE_TURNING_ON);
                    return;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    DzPrinter.logger.info("BluetoothAdapter.STATE_TURNING_OFF");
                    printer.onAdapterStateChanged(BluetoothAdapter.STATE_TURNING_OFF);
                    return;
            }
        } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
            device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            switch (bondState) {
                case BluetoothDevice.BOND_NONE:
                    DzPrinter.logger.info(new StringBuilder("BluetoothDevice.BOND_NONE ").append(device.toString()).toString());
                    // BOND_NONE breaks instead of returning, so it reaches the shared
                    // onBondStateChanged call after the switch; the other two known states make
                    // that call inside their own case.
                    break;
                case BluetoothDevice.BOND_BONDING:
                    DzPrinter.logger.info(new StringBuilder("BluetoothDevice.BOND_BONDING ").append(device.toString()).toString());
                    printer.onBondStateChanged(device, bondState);
                    return;
                case BluetoothDevice.BOND_BONDED:
                    DzPrinter.logger.info(new StringBuilder("BluetoothDevice.BOND_BONDED ").append(device.toString()).toString());
                    printer.onBondStateChanged(device, bondState);
                    return;
                // Unknown bond states, including the fallback -1, are dropped without logging.
                default:
                    return;
            }
            printer.onBondStateChanged(device, bondState);
        } else if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            DzPrinter.logger.info(new StringBuilder("BluetoothDevice.ACTION_PAIRING_REQUEST ").append(device.toString()).toString());
            // A pairing request goes through onBondStateChanged with 10000, a value distinct from
            // the BOND_NONE, BOND_BONDING and BOND_BONDED constants handled above.
            printer.onBondStateChanged(device, 10000);
        }
    }
}
