/*
 * Connects to a Bluetooth printer by address, builds a Printer2 over a BluetoothConnection, and
 * tracks connection state through the address field, which isConnected reads. A successful connect
 * stores the address, creates the SnbcPrintTask that createPrintTask hands out, and registers a
 * receiver. That receiver clears the address and sends OnDisconnect to the callback when the
 * stored device drops or the adapter turns off. setMediaType and getPrintMethodType rely on the
 * connection and printMethodProvider that connect sets up.
 */
package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.ralvedex.sdk.barcode.enumeration.InstructionType;
import com.ralvedex.sdk.barcode.enumeration.PrintMethod;

import java.io.IOException;

public class BluetoothPrinter2 extends PrinterProvider {
    /**
     * Static, so the most recently connected printer is shared by every instance; prepareLooper
     * passes it into the print task.
     */
    public static Printer2 printer;
    public BluetoothConnection connection = null;
    /**
     * Empty means not connected. It is set only after a connect that completes with a non-null
     * callback, and it is cleared on every disconnect path.
     */
    public String address = "";
    public PrintMethodProvider printMethodProvider;
    public Context context;
    public Printer2.PrinterBuilder builder = null;
    public GlobalCallback callback;
    public SnbcPrintTask printTask;


    // 接收断开连接的广播
    public BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice bluetoothDevice;
            // Disconnects of other devices are ignored. Only the stored address triggers cleanup,
            // which also unregisters this receiver, so it fires once per connection.
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                PrintLog.logInfo("SNBCFactory", "DISCONNECTED", "收到断开连接广播：" + bluetoothDevice.getName());
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(address)) {
                    address = "";
                    unregisterReceiver();
                    if (callback != null) {
                        callback.sdkCallback(new OnDisconnect());
                    }
                }

            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // -1 is the default when the extra is absent; it matches no adapter state, so
                // nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    address = "";
                    unregisterReceiver();
                    if (callback != null) {
                        callback.sdkCallback(new OnDisconnect());
                    }
                }

            }
        }
    };


    @Override
    public PrinterInfoSetter createInfoSetter() {
        // No info setter or getter is provided for this printer; callers get null.
        return null;
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return null;
    }

    @Override
    public PrintTask createPrintTask() {
        // Null until a connect succeeds, because only prepareLooper assigns it.
        return printTask;
    }


    public BluetoothPrinter2(Context context, GlobalCallback callback) {
        this.callback = callback;
        this.context = context;
    }



    public boolean connect(@NonNull String connectAddress) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed address. It sits outside
        // the try, so that exception reaches the caller instead of producing false.
        bluetoothAdapter.getRemoteDevice(connectAddress);
        connection = new BluetoothConnection(BluetoothAdapter.getDefaultAdapter(), connectAddress);
        connection.setCharset("UTF-8");

        try {
            // Cleared first so that a failed attempt leaves isConnected false.
            this.address = "";
            connection.open();
            builder = new Printer2.PrinterBuilder();
            builder.setConnection(connection);
            builder.setInstructionType(InstructionType.BPLZ);
            printer = builder.build();
            printer.prepare();
            printer.configure();
            printMethodProvider = printer.getPrintMethodProvider();
            printer.initialize();
            connection.setTimeout(2000);
            // Success requires a callback. With a null callback, control falls through to close
            // the connection and return false.
            if (callback != null) {
                this.address = connectAddress;
                prepareLooper();
                // Unregistering first means repeated connects never leave the same receiver
                // registered twice.
                unregisterReceiver();
                registerReceiver();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on any failure. Close errors are swallowed because false is returned regardless.
        try {
            connection.close();
        } catch (Exception ignored) {
        }
        this.address = "";
        return false;
    }

    public void disconnect() {
        if (connection != null) {
            // The callback is held aside while closing, so a disconnect broadcast handled in that
            // window finds it null and sends no OnDisconnect. It is restored afterwards for later
            // connects.
            GlobalCallback savedCallback = callback;
            try {
                callback = null;
                connection.close();
                unregisterReceiver();

            } catch (Exception e) {

            }
            callback = savedCallback;
        }
        // Cleared even when no connection exists, so isConnected reports false after this call.
        address = "";
    }


    /**
     * 耗材设置
     */
    public boolean setMediaType(int type) {
        // Type 2 sends "T" unless the printer already reports 1. Type 1 sends "D" unless it
        // already reports 0. Any other type sends "D". For example, type 2 with DirectThermal (0)
        // writes ^XA^MTT^XZ. If the lookup fails (-1), the command is still sent.
        String data = "D";
        if (type == 2) {
            if (getPrintMethodType() == 1) {
                return true;
            } else {
                data = "T";
            }
        } else if (type == 1) {
            if (getPrintMethodType() == 0) {
                return true;
            }

        }
        try {
            connection.write(String.format("^XA^MT%s^XZ\r\n", data));
            // Waits 200 ms after the write before reporting success.
            Thread.sleep(200);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * 获取热敏方式
     *
     * @return 1:不干胶; 0:热敏纸; -1:获取失败
     */
    public int getPrintMethodType() {
        try {
            // Any exception, including a null provider before connect, yields -1.
            PrintMethod printMethod = this.printMethodProvider.getPrintMethod();
            if (printMethod == PrintMethod.DirectThermal) {
                return 0;
            } else {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }






    public final void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // 连接断开
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        PrintLog.logInfo("SNBCFactory", "registerBroadcast", "registerBroadcast：" + disconnectReceiver);
        context.registerReceiver(disconnectReceiver, intentFilter);
    }

    public final void prepareLooper() {
        try {
            // Looper.prepare throws if the thread already has a looper, hence the check. The
            // finally block builds the print task even when preparing fails.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            printTask = new SnbcPrintTask(printer, connection);
        }
    }


    public final void unregisterReceiver() {
        try {
            // Unregistering a receiver that is not registered throws. That happens on the first
            // connect and after the receiver has removed itself, so the error is swallowed.
            context.unregisterReceiver(disconnectReceiver);
        } catch (Throwable ignored) {
        }
    }

    public boolean isConnected() {
        return !TextUtils.isEmpty(address);
    }
}
