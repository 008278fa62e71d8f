/*
 * Wraps one Bluetooth printer and a ZpPrintTask built on that same printer, and exposes them
 * through PrinterComponentFactory. Open, state, density and close calls here therefore act on the
 * printer the task prints to. Only the print task is available through the factory; the info
 * setter and getter are returned as null.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import talsaLin.talsaLin.PrinterInterface;
import talsaLin.talsaLin.zpBluetoothPrinter;

public class BluetoothPrinterAdapter extends PrinterComponentFactory {

    public zpBluetoothPrinter printer;
    public PrintTask printTask;

    public BluetoothPrinterAdapter(Context context) {
        if (context == null) {
            PrintLog.logError(BluetoothPrinterAdapter.class.getSimpleName(), "constructor", "context is null!");
        }
        createPrinter();
    }

    public final void createPrinter() {
        zpBluetoothPrinter bluetoothPrinter = new zpBluetoothPrinter(null);
        printer = bluetoothPrinter;
        printTask = new ZpPrintTask(bluetoothPrinter);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return null;
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return null;
    }

    @Override
    public PrintTask getPrintTask() {
        return printTask;
    }

    public boolean openPrinter(@NonNull String address) {
        return printer.openPrinterSync(address);
    }

    public int getPrintersState() {
        return printer.getPrintersState();
    }

    public PrinterInterface getPrinterInterface() {
        return printer;
    }

    /**
     * Clamps the density to the range 1..5 before passing it to the printer, so 8 becomes 5 and 0
     * or any negative value becomes 1.
     */
    public void setBlackness(int blackness) {
        if (blackness > 5) {
            blackness = 5;
        }
        if (blackness < 1) {
            blackness = 1;
        }
        getPrinterInterface().settingblackness(blackness);
    }

    /**
     * Closes only when the printer reports state 3; in any other state the call does nothing.
     */
    public void closePrinter() {
        if (getPrintersState() == 3) {
            printer.close();
        }
    }
}
