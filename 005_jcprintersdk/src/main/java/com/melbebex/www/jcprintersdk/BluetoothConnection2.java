/*
 * Opens a Bluetooth Classic RFCOMM link to a printer by address and exposes the socket's streams.
 * The constructor only resolves the device. isConnected creates an insecure socket for the SPP
 * UUID, connects and keeps the streams, closing the socket on any failure. connect only reports
 * whether the adapter is enabled, isReady checks the socket and both streams, and disconnect
 * closes and clears them.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth Classic.
 */
public class BluetoothConnection2 extends PrinterConnection {
    /**
     * Static, so every instance shares one device and one socket. Constructing another connection
     * replaces the device for all of them, and disconnect() clears the shared socket.
     */
    public static BluetoothSocket socket;
    public static BluetoothDevice device;
    public OutputStream outputStream;
    public InputStream inputStream;

    /**
     * Only resolves the device from the address. Nothing connects until isConnected().
     */
    public BluetoothConnection2(String address) {
        PrintLog.logInfo("BluetoothDeviceAttribut", "createSocket", "开始连接mac：   传入的mac："+address);
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Android's getRemoteDevice throws IllegalArgumentException for an address that is not in
        // valid colon-separated form.
        device = bluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * Spp UUID.
     */
    public static UUID getSppUuid() {
        //SPP UUID: 00001101-0000-1000-8000-00805F9B34FB
        return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public boolean connect(Context context) {
        // Nothing is opened here, and the context is unused.
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    @Override
    public boolean isReady() {
        return socket != null && socket.isConnected()&&outputStream!=null&&inputStream!=null;
    }

    @Override
    public boolean isConnected() {
        // Blocks the calling thread for a 200 ms sleep and then for socket.connect; each call
        // replaces the static socket with a new one.
        long curren = System.currentTimeMillis();
        try {
            PrintLog.logInfo("BluetoothDeviceAttribut","createSocket","开始连接mac："+device.getName()+"   mac："+device.getAddress()+"   线程Id："+Thread.currentThread().getId()+"开始连接时间戳："+curren);
            socket = device.createInsecureRfcommSocketToServiceRecord(getSppUuid());

            Thread.sleep(200);
            socket.connect();

            if (!socket.isConnected()) {
                return false;
            }else {
                PrintLog.logInfo("BluetoothDeviceAttribut","createSocket","连接成功耗时"+(System.currentTimeMillis()-curren));
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            }
        } catch (Exception e) {
            // Nulling the streams makes the final check return false, and the failed socket is
            // closed and cleared.
            outputStream = null;
            inputStream = null;
            try {
                PrintLog.logInfo("BluetoothDeviceAttribut","createSocket","连接失败"+e.getMessage());
                socket.close();
                socket = null;
            } catch (Exception e2) {
                // ignored
            }
        }
        // Success means both streams were obtained.
        boolean isSuccess=outputStream!=null&&inputStream!=null;
        PrintLog.logInfo("BluetoothDeviceAttribut","createSocket","连接成功总耗时："+(System.currentTimeMillis()-curren)+"   结果isSuccess："+isSuccess);
        return isSuccess;
    }

    /**
     * Closes the streams and socket but leaves the fields set. disconnect() also clears them.
     */
    public void open() {
        try {
            PrintLog.logInfo("BluetoothDeviceAttribut","onlyCloseSocket","断开连接");
            if (null != outputStream) {
                outputStream.close();
            }
            if (null != inputStream) {
                inputStream.close();
            }
            if (null != socket) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void disconnect() {
        PrintLog.logInfo("BluetoothDeviceAttribut","closeSocket","断开连接");
        try {
            if (null != outputStream) {
                this.outputStream.close();
            }

            if (null != this.inputStream) {
                this.inputStream.close();
            }

            if (null != socket) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared even when closing throws, so isReady reports false afterwards.
            this.outputStream = null;
            this.inputStream = null;
            socket = null;
        }

    }

    @Override
    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    @Override
    public InputStream getInputStream() {
        return this.inputStream;
    }
}
