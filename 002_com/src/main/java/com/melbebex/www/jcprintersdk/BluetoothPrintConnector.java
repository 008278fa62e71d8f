/*
 * Opens a Bluetooth socket to a printer through PrinterCommander, builds an InstructionParts
 * session in BPLZ mode on it, keeps that session in the static sharedSession and builds a
 * PageBitmapPrintTask over the same socket. After a successful connect, disconnectReceiver watches
 * for link loss or the adapter turning off and reports it once through the Callback.
 * getPrintMethodType and setMediaType read printerInfo, which only connect fills, so connect has
 * to succeed before either gives a real answer. getInfoSetter and getInfoGetter return null.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.ralvedex.sdk.barcode.enumeration.InstructionType;
import com.ralvedex.sdk.barcode.enumeration.PrintMethod;

import java.io.IOException;

/**
 * 蓝牙打印连接
 */

public class BluetoothPrintConnector extends PrinterComponentFactory {
    /**
     * Replaced on every connect call; disconnect closes it but leaves the reference in place.
     */
    public PrinterCommander socketConnection = null;
    public InstructionParts.InstructionPartsBuilder printerBuilder = null;
    public PrintMethodProvider printerInfo;
    public PageBitmapPrintTask printTask;
    public Callback callback;
    public Context context;
    /**
     * Static, so every connector in the process shares it, and the latest connect overwrites the
     * session an earlier connector set up.
     */
    public static InstructionParts sharedSession;
    /**
     * Set only after a connect that reaches the callback; the receiver ignores link-loss
     * broadcasts for any other address.
     */
    private String connectedMac;

    public BluetoothPrintConnector(Context context, Callback callback) {
        this.callback = callback;
        this.context = context;
    }


    /**
     * Always null here, so callers must handle a missing setter.
     */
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

    /**
     * Returns true only when the socket opens and a callback exists. A null callback returns false
     * after the socket is already open, and before the print task, receiver and connectedMac are
     * set up.
     */
    public boolean connect(@NonNull String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Android's getRemoteDevice throws IllegalArgumentException for a malformed address, which
        // the IOException handler below does not catch.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        socketConnection = new PrinterCommander(BluetoothAdapter.getDefaultAdapter(), mac);
        socketConnection.setEncoding("UTF-8");
        try {
            socketConnection.connectSocket();
            printerBuilder = new InstructionParts.InstructionPartsBuilder();
            printerBuilder.setSource(socketConnection);
            printerBuilder.setInstructionType(InstructionType.BPLZ);
            sharedSession = printerBuilder.getParts();
            sharedSession.getThirdPart();
            sharedSession.getFirstPart();
            // Of the part getters called on the session, only getSixthPart's result is kept;
            // getPrintMethodType reads it later.
            printerInfo = sharedSession.getSixthPart();
            sharedSession.getSecondPart();
            // The 2000 ms timeout is set only after the session setup calls above have run.
            socketConnection.setTimeout(2000);
            if (callback == null) return false;
            prepareLooperAndTask();
            // connectedMac is stored before the receiver is registered, so the first broadcast is
            // already compared against this address.
            connectedMac = mac;
            registerDisconnectReceiver();
            callback.onConnectSuccess(device.getAddress(), 0);
            return true;
        } catch (IOException e) {
            // A failed socket open or setup step closes the socket and reports a disconnect
            // instead of a success.
            e.printStackTrace();
            disconnect();
            if (callback != null) callback.onDisConnect();
        }
        return false;
    }

    public final void registerDisconnectReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Also listens for ACTION_DISCOVERY_STARTED, which onReceive ignores.
        context.registerReceiver(disconnectReceiver, filter);
    }

    public final void prepareLooperAndTask() {
        try {
            // Looper.prepare throws if the thread already has a looper, hence the check; the
            // finally block still builds printTask if preparing fails.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            printTask = new PageBitmapPrintTask(sharedSession, socketConnection);
        }
    }


    /**
     * Closes only the socket; the receiver stays registered and all fields keep their values, and
     * close errors are printed and dropped.
     */
    public void disconnect() {
        if (socketConnection != null) {
            try {
                socketConnection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 切换打印方式：2 发送 ^MTT，其它发送 ^MTD；已是对应方式时直接返回
     */
    public boolean setMediaType(int type) {
        // Example: type 2 when getPrintMethodType returns 1 sends nothing; type 2 when it returns
        // 0 or -1 sends "^XA^MTT^XZ"; type 1 when it returns 0 sends nothing; type 1 otherwise, or
        // any other type, sends "^XA^MTD^XZ".
        String mode = "D";
        if (type == 2) {
            if (getPrintMethodType() == 1)
                return true;
            mode = "T";
        } else if (type == 1 && getPrintMethodType() == 0) {
            return true;
        }
        try {
            socketConnection.sendCommand(String.format("^XA^MT%s^XZ\r\n", mode));
            // Blocks the calling thread for 200 ms before reporting success; an interrupt during
            // the wait returns false.
            Thread.sleep(200);
            return true;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @return 0 热敏  1 其它  -1 获取失败
     */
    public int getPrintMethodType() {
        try {
            // If connect has not set printerInfo, the NullPointerException is caught and -1 is
            // returned.
            PrintMethod info = printerInfo.getPrintMethod();
            return info == PrintMethod.DirectThermal ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A broadcast with no device extra counts as this printer; equalsIgnoreCase lets
                // the stored address differ in letter case from the reported one.
                if (dev != null && !dev.getAddress().equalsIgnoreCase(connectedMac)) return;
                // Unregistering inside the handler means at most one onDisConnect per
                // registration.
                context.unregisterReceiver(disconnectReceiver);
                callback.onDisConnect();
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives -1, and like TURNING_OFF or ON it is ignored; only
                // STATE_OFF reports a disconnect.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                if (state == BluetoothAdapter.STATE_OFF) {
                    context.unregisterReceiver(disconnectReceiver);
                    callback.onDisConnect();
                }
            }
        }
    };
}
