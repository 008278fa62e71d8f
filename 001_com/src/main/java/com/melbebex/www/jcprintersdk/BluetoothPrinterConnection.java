/*
 * Opens and manages an RFCOMM Bluetooth link to a printer identified by MAC address, and hands the
 * socket's streams to the rest of the SDK through the PrinterConnection contract. The constructor
 * resolves the remote device. connect() creates and opens the socket and captures both streams.
 * closeSocket() closes them and clears every reference. The socket and device are static, so all
 * instances share them, and the most recently constructed or connected instance decides which
 * device and socket are in use.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrinterConnection extends PrinterConnection {
    /**
     * Static, so isConnected and closeSocket on any instance act on the socket opened by the
     * latest connect call.
     */
    public static BluetoothSocket socket;
    public static BluetoothDevice device;
    public InputStream inputStream;
    public OutputStream outputStream;

    public BluetoothPrinterConnection(String macAddress) {
        PrintLog.logInfo("BluetoothDeviceAttribut","createSocket","开始连接mac：   传入的mac："+macAddress);
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice only builds a device handle from the address; no link is attempted until
        // connect.
        device = mAdapter.getRemoteDevice(macAddress);
    }

    /**
     * Returns the standard Serial Port Profile UUID, which createRfcommSocketToServiceRecord uses
     * to find the printer's serial service.
     */
    public static UUID getSppUuid() {
        return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public boolean connect(){
        long startConnectTime=System.currentTimeMillis();
        try {
            PrintLog.logInfo("BluetoothDeviceAttribut","createSocket","开始连接mac："+device.getName()+"   mac："+device.getAddress()+"   线程Id："+Thread.currentThread().getId());
            PrintLog.logInfo("BluetoothDeviceAttribut","createSocket","开始连接时间戳："+startConnectTime);
            socket = device.createRfcommSocketToServiceRecord(getSppUuid());
            Thread.sleep(200);
            // connect blocks until the link is up or throws. Any exception lands in the catch
            // below, which nulls both streams so the method reports false.
            socket.connect();
            if (socket.isConnected()) {
                PrintLog.logInfo("BluetoothDeviceAttribut","createSocket","连接成功耗时"+(System.currentTimeMillis()-startConnectTime));
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            } else {
                return false;
            }
        } catch (Exception ignored) {
            outputStream = null;
            inputStream = null;
        }
        // Success requires both streams. This is the same test isConnected applies, apart from the
        // socket check.
        boolean isSuccess = outputStream != null && inputStream != null;
        PrintLog.logInfo("BluetoothDeviceAttribut","createSocket","连接成功总耗时："+(System.currentTimeMillis()-startConnectTime)+"   结果isSuccess："+isSuccess);
        return isSuccess;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public boolean isConnected() {
        // The socket's own state is not enough on its own: both captured streams must also be
        // present for this to report true.
        return socket != null && socket.isConnected() && outputStream != null && inputStream != null;
    }

    @Override
    public boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.isEnabled();
    }

    @Override
    public void closeSocket() {
        PrintLog.logInfo("BluetoothDeviceAttribut","closeSocket","断开连接");
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            outputStream = null;
            inputStream = null;
            socket = null;
        }
    }
}
