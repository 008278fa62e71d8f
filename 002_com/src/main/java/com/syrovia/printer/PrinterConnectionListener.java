package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.syrovia.bluetooth.BluetoothBlePrinter;
import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.data.DzPackage;

/**
 * Each callback acts only while this instance is still printer.transport. Events from a replaced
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
        if (this == printer.transport) {
            // The write outcome goes to the main machine as arg 1 for success, 0 for failure.
            printer.mainFsm.postMessage(10485760, success ? 1 : 0, null);
        }
    }

    @Override
    public final void onPrinterData(DzPackage pkg)
    {
        if (this == printer.transport) {
            printer.handlePackage(pkg);
        }
    }

    @Override
    public final void onPrinterMessage(String message)
    {
        if (this == printer.transport) {
            // Any text message resets DzPrinter; the text itself is unused.
            DzPrinter.reset();
        }
    }

    @Override
    public final void onPrinterState(BluetoothDevice device, IDzPrinter.PrinterState state)
    {
        if (this == printer.transport) {
            // Only Connected and Disconnected post to the main machine, each with an address built
            // from the device. Other states are ignored.
            switch (state) {
                case Connected:
                    printer.mainFsm.postMessage(8388608, 0, printer.createAddressForName(BluetoothUtils.getFormattedAddress(device)));
                    break;
                case Disconnected:
                    printer.mainFsm.postMessage(9437184, 0, printer.createAddressForName(BluetoothUtils.getFormattedAddress(device)));
                    break;
            }
        }
    }

    @Override
    public final void onRssi(int rssi)
    {
        if (this == printer.transport) {
            // device here is the inherited field. Names that yield no entry are skipped.
            IDzPrinter2.DiscoveriedPrinter dp = printer.discoverPrinterByName(BluetoothUtils.getFormattedAddress(device), Integer.valueOf(rssi));
            if (dp != null) {
                printer.onDeviceDiscovery(IDzPrinter.GeneralProgress.Info, dp);
            }
        }
    }
}
