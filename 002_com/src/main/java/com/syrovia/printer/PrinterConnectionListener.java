/*
 * Adapts callbacks from the BLE printer transport into printer events. Write results and connect
 * or disconnect changes become events on the action state machine, incoming packages go to
 * onReadPackage, and RSSI updates refresh the discovery entry.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.syrovia.bluetooth.BluetoothBlePrinter;
import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.data.DzPackage;

/**
 * Each callback acts only while this instance is still printer.mBleLink. Events from a replaced
 * transport are ignored.
 */
public final class PrinterConnectionListener extends BluetoothBlePrinter
{
    private DzPrinter printer;

    public PrinterConnectionListener(DzPrinter printer, Context context) {
        super(context);
        this.printer = printer;
    }

    @Override
    public final void onWriteResult(boolean success)
    {
        if (this == printer.mBleLink) {
            // The write outcome travels with event 10485760 as arg 1 for success or 0 for failure.
            printer.mAction.dispatchEventWithArg(10485760, success ? 1 : 0, null);
        }
    }

    @Override
    public final void onPrinterData(DzPackage pkg)
    {
        if (this == printer.mBleLink) {
            printer.onReadPackage(pkg);
        }
    }

    @Override
    public final void onPrinterMessage(String message)
    {
        if (this == printer.mBleLink) {
            // The message text is not forwarded; only DzPrinter.prepare is called.
            DzPrinter.prepare();
        }
    }

    @Override
    public final void onPrinterState(BluetoothDevice device, IDzPrinter.PrinterState state)
    {
        if (this == printer.mBleLink) {
            // Connected posts 8388608 and Disconnected posts 9437184, each carrying an address
            // built from the device name and formatted MAC; any other state is ignored.
            switch (state) {
                case Connected:
                    printer.mAction.dispatchEventWithArg(8388608, 0, printer.createAddress(device.getName(), BluetoothUtils.formatAddress(device)));
                    break;
                case Disconnected:
                    printer.mAction.dispatchEventWithArg(9437184, 0, printer.createAddress(device.getName(), BluetoothUtils.formatAddress(device)));
                    break;
            }
        }
    }

    @Override
    public final void onRssi(int rssi)
    {
        if (this == printer.mBleLink) {
            // Uses the inherited device field. The reading goes to onDeviceDiscovery only, without
            // notifyActionProgress.
            IDzPrinter2.DiscoveriedPrinter dp = DzPrinter.toDiscoveriedPrinter(device, Integer.valueOf(rssi));
            if (dp != null) {
                printer.onDeviceDiscovery(IDzPrinter.GeneralProgress.Info, dp);
            }
        }
    }
}
