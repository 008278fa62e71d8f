/*
 * Opens an RFCOMM socket to the printer's current MAC address and hands the socket, or null, to
 * the printer as message 8388608. The address is read under stateLockOf, each attempt first checks
 * under lockOf that this thread is still mConnectThread, and the hand-off is checked under
 * syncLockOf. If another thread has replaced this one, the socket is closed rather than delivered.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.syrovia.bluetooth.BluetoothUtils;

import java.io.IOException;

public final class RfcommConnectRunnable implements Runnable
{
    private DzPrinter printer;

    public RfcommConnectRunnable(DzPrinter printer) {
        this.printer = printer;
    }

    @Override
    public final void run() {
        BluetoothDevice device = null;
        BluetoothSocket socket = null;

        String mac;
        synchronized (DzPrinter.stateLockOf(printer)) {
            IDzPrinter.PrinterAddress pa = printer.mCurrentAddress;
            mac = pa != null ? pa.macAddress : null;
        }

        if (mac != null) {
            device = BluetoothUtils.getRemoteDevice(mac);
        }

        // try up to 10 times while this thread is still the current connect thread
        if (device != null) {
            for (int i = 0; i < 10; i++) {
                try {
                    // The first attempt waits 10 ms and each later one 200 ms, so ten failed tries
                    // sleep 10 + 9 × 200 = 1810 ms in addition to connect time.
                    Thread.sleep((long) (i == 0 ? 10 : 200));
                } catch (InterruptedException e) {
                    // ignore
                }
                synchronized (DzPrinter.lockOf(printer)) {
                    // Retrying stops as soon as a newer connect thread has replaced this one.
                    if (printer.mConnectThread != Thread.currentThread()) {
                        break;
                    }
                }
                try {
                    socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.sppUuid);
                    socket.connect();
                    break;
                } catch (IOException e) {
                    // A failed socket is closed and cleared, so each retry creates a new one.
                    if (socket != null) {
                        BluetoothUtils.closeSocket(socket);
                        socket = null;
                    }
                    // continue
                }
            }
        }

        synchronized (DzPrinter.syncLockOf(printer)) {
            if (printer.mConnectThread == Thread.currentThread()) {
                // socket is null here when there was no MAC or device, or when all ten attempts
                // failed, so the printer receives null for a failed connect.
                printer.sendObjectMessage(8388608, socket);
            } else if (socket != null) {
                BluetoothUtils.closeSocket(socket);
            }
        }
    }
}
