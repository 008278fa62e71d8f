/*
 * Opens and closes an RFCOMM Bluetooth socket to one device, picked by MAC address, and hands its
 * streams to the print code. The constructor looks up the device. connect only reports whether the
 * adapter is enabled, and isConnected makes the actual socket connection. isReady then checks that
 * result, and disconnect closes everything. The socket and device fields are static, so all
 * instances share them and the most recently constructed MAC wins.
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

public class BluetoothConnection extends PrinterConnection {

    public InputStream inputStream = null;

    public OutputStream outputStream = null;

    /**
     * Static and shared by every instance; isConnected replaces it and disconnect sets it to null.
     */
    public static BluetoothSocket socket = null;
    public static BluetoothDevice device =null;

    public static UUID getSppUuid() {
        return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//蓝牙的UUID
    }

    public BluetoothConnection(String mac) {
        PrintLog.logInfo("BluetoothDeviceAttribut", "createSocket", "开始连接mac：  " + " 传入的mac：" + mac);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);//获取对应mac的蓝牙设备
    }

    /**
     * Opens no socket; it only returns whether the default adapter is enabled.
     */
    @Override
    public boolean connect(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.isEnabled();
    }

    @Override
    public boolean isReady() {
        return null != socket && socket.isConnected() && outputStream != null && inputStream != null;
    }


    @Override
    public boolean isConnected() {
        long time = System.currentTimeMillis();
        try {
            PrintLog.logInfo("BluetoothDeviceAttribut", "createSocket", "开始连接mac：" + device.getName() + " " + "  mac：" + device.getAddress()
                    + "   线程Id：" + Thread.currentThread().getId());
            PrintLog.logInfo("BluetoothDeviceAttribut", "createSocket", "开始连接时间戳：" + time);
            // The insecure RFCOMM socket is created for the getSppUuid service record, and
            // socket.connect blocks until it connects or throws.
            socket = device.createInsecureRfcommSocketToServiceRecord(getSppUuid());//创建Socket
            Thread.sleep(200);
            socket.connect(); // 此句是耗时操作
            if (!socket.isConnected()) {
                return false;
            }
            PrintLog.logInfo("BluetoothDeviceAttribut", "createSocket", "连接成功耗时" + (System.currentTimeMillis() - time));
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

        } catch (Exception e) {
            outputStream = null;
            inputStream = null;
            try {
                PrintLog.logInfo("BluetoothDeviceAttribut", "createSocket", "连接失败" + e.getMessage());
                socket.close();
                socket = null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Success is judged only by whether both streams were obtained.
        boolean success = false;
        if (null != outputStream && null != inputStream) {
            success = true;
        }
        PrintLog.logInfo("BluetoothDeviceAttribut", "createSocket", "连接成功总耗时：" + (System.currentTimeMillis() - time) + "   结果isSuccess：" + success);
        return success;
    }

    /**
     * Closes the output stream, then the input stream, then the socket. The finally block clears
     * all three even if a close throws, so isReady is false afterwards.
     */
    @Override
    public void disconnect() {
        PrintLog.logInfo("BluetoothDeviceAttribut", "closeSocket", "断开连接");
        try {
            if (null != outputStream)
                outputStream.close();

            if (null != inputStream)
                inputStream.close();

            if (null != socket)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            outputStream = null;
            inputStream = null;
            socket = null;
        }
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }
}
