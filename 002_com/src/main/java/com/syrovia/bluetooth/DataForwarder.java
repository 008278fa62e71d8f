/*
 * Passes what PackageReader parses to the printer: whole packages to onPrinterData and command
 * strings to onPrinterMessage. A new one is created each time state 536870912 is entered.
 */
package com.syrovia.bluetooth;

import com.syrovia.data.DzPackage;

public final class DataForwarder extends PackageReader {
    private BluetoothBlePrinter owner;

    public DataForwarder(BluetoothBlePrinter printer) {
        super();
        owner = printer;
    }

    @Override
    public final void onPackage(DzPackage dzPackage) {
        owner.onPrinterData(dzPackage);
    }

    @Override
    public final void onCommand(String message) {
        owner.onPrinterMessage(message);
    }
}
