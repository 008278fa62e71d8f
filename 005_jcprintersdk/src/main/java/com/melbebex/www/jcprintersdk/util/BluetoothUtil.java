/*
 * Runs Android Bluetooth discovery for printers. Building an instance registers its broadcast
 * receiver and drops the receiver of any instance registered earlier. getBluetoothPrinter stores
 * the static callback, restarts discovery, and posts a main-thread task that stops the search and
 * calls onFinish after the given seconds. The receiver reports each found device that has a
 * non-empty name as a BluetoothPrinter. It tells bluetoothOffListener when the adapter turns off,
 * but only while connType is 0. On API 31 and up, scanning needs BLUETOOTH_SCAN, and device names
 * are read only with BLUETOOTH_CONNECT.
 */
package com.melbebex.www.jcprintersdk.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;
import com.melbebex.www.jcprintersdk.PrintLog;

public class BluetoothUtil {

    private Context context;
    private Handler handler;
    /**
     * Only a value of 0 lets an adapter-off broadcast reach bluetoothOffListener.
     */
    public int connType;

    public BluetoothUtil(Context context) {
        this.context = context;
        // The handler uses the main looper, so the search timeout and its onFinish run on the main
        // thread. The receiver is registered as soon as the object is built, in place of an
        // earlier instance's.
        handler = new Handler(context.getMainLooper());
        registerBroadcast(context);
    }

    /**
     * Static, so the registered instance's ACTION_FOUND reports to the callback from the most
     * recent getBluetoothPrinter call.
     */
    public static SearchCallback<BluetoothPrinter> scanBluetoothCallback;

    /**
     * 通过广播接收蓝牙扫描到的信息
     */
    private BroadcastReceiver btDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception is logged and swallowed, so a faulty broadcast never escapes
            // onReceive.
            try {
                String action = intent.getAction();
                // The filter also matches discovery-started and ACL-disconnected broadcasts, which
                // fit neither branch and are ignored.
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    PrintLog.logInfo(BluetoothUtil.class.getSimpleName(), "ACTION_STATE_CHANGED", "SearchTest蓝牙状态变化：  status:" + status + "  ");
                    if (status == BluetoothAdapter.STATE_OFF) {
                        if (bluetoothOffListener != null) {
                            if (0 == connType) {
                                bluetoothOffListener.off();
                            }
                        }
                    }
                } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice device = (android.bluetooth.BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        //android 12 蓝牙权限问题
                        String name = "";
                        if (Build.VERSION.SDK_INT >= 31) {
                            if (checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                                name = device.getName();
                            }
                        } else {
                            name = device.getName();
                        }

                        PrintLog.logInfo(BluetoothUtil.class.getSimpleName(), "ACTION_FOUND", "SearchTest搜索到设备：  name:" + name + "  ");
                        if (!TextUtils.isEmpty(name)) {
                            if (scanBluetoothCallback != null) {
                                // Bundle.getShort returns 0 when the RSSI extra is absent.
                                BluetoothPrinter bluetoothPrinter = new BluetoothPrinter(name, device.getAddress(), intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI));
                                bluetoothPrinter.device = device;
                                scanBluetoothCallback.onScan(bluetoothPrinter);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                PrintLog.logError(BluetoothUtil.class.getSimpleName(), "SearchTest onReceive", e.getMessage());
            }


        }
    };

    /**
     * The instance whose receiver is registered. A newer one takes its place, so each device found
     * reaches the static callback once and a discarded instance is let go.
     */
    private static BluetoothUtil registered;

    private void registerBroadcast(Context context) {
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        // The old receiver is removed before this one is added, so one receiver at most is
        // registered.
        if (registered != null) {
            try {
                registered.context.unregisterReceiver(registered.btDiscoveryReceiver);
            } catch (IllegalArgumentException e) {
                // Its context dropped it already, as a destroyed activity does.
            }
        }
        registered = this;
        context.registerReceiver(btDiscoveryReceiver, intentFilter);
    }

    /**
     * 判断是否有权限
     *
     * @param permissions 待检查的权限
     * @return true表示有权限 false表示没有
     */
    private boolean checkPermission(String... permissions) {
        // Below API 23 every permission counts as granted; otherwise it returns false at the first
        // one denied, and true for an empty list.
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * 获取蓝牙打印机
     *
     * @param second  搜索时间
     * @param searchCallback 搜索回调
     */
    public void getBluetoothPrinter(int second, SearchCallback<BluetoothPrinter> searchCallback) {
        try {
            PrintLog.logInfo("BluetoothUtil", "SearchTest  getBluetoothPrinter", "开始搜索");
            // The callback is replaced before the checks below, and those early returns never call
            // onFinish; only the missing-permission path does.
            scanBluetoothCallback = searchCallback;
            if (context == null) {
                return;
            }
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return;
            }
            if (!bluetoothAdapter.isEnabled()) {
                return;
            }
            // Clears the finish task of an earlier search, so an old timer can't end the search
            // that is starting now.
            handler.removeCallbacksAndMessages(null);
            //Android12蓝牙权限问题
            if (Build.VERSION.SDK_INT >= 23) {
                if (Build.VERSION.SDK_INT >= 31) {
                    if (!checkPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                        PrintLog.logError("BluetoothUtil", "SearchTest  getBluetoothPrinter", "无权限停止搜索");
                        searchCallback.onFinish();
                        return;
                    }
                    PrintLog.logInfo("BluetoothUtil", "SearchTest  启动搜索", "");
                    // Cancelling first makes a discovery already running start over.
                    bluetoothAdapter.cancelDiscovery();
                    bluetoothAdapter.startDiscovery();
                } else {
                    PrintLog.logInfo("BluetoothUtil", "SearchTest  启动搜索", "");
                    bluetoothAdapter.cancelDiscovery();
                    bluetoothAdapter.startDiscovery();
                }
            } else {
                PrintLog.logInfo("BluetoothUtil", "SearchTest  启动搜索", "");
                bluetoothAdapter.cancelDiscovery();
                bluetoothAdapter.startDiscovery();
            }
            // Runs after second × 1000 ms on the main looper; it calls cancelDiscovery, which also
            // clears the handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PrintLog.logInfo("BluetoothUtil", "SearchTest  getBluetoothPrinter", "搜索完成");
                    cancelDiscovery();
                    searchCallback.onFinish();
                }
            }, 1000L * second);
        } catch (Throwable e) {
            PrintLog.logError(BluetoothUtil.class.getSimpleName(), "getBluetoothPrinter", e.toString());
        }
    }

    public void cancelDiscovery() {
        PrintLog.logInfo("BluetoothUtil", "SearchTest  cancelDiscovery", "取消搜索");
        // Removing the pending task first means that a direct call ends the search without
        // onFinish ever firing.
        handler.removeCallbacksAndMessages(null);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return;
        }
        //Android12 蓝牙权限问题
        if (Build.VERSION.SDK_INT >= 23) {
            if (Build.VERSION.SDK_INT >= 31) {
                // Without BLUETOOTH_SCAN on API 31 and up, discovery keeps running.
                if (!checkPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                    return;
                }
                bluetoothAdapter.cancelDiscovery();
            } else {
                bluetoothAdapter.cancelDiscovery();
            }
        } else {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public BluetoothOffListener bluetoothOffListener;

    public void setBluetoothOffListener(BluetoothOffListener bluetoothOffListener) {
        this.bluetoothOffListener = bluetoothOffListener;
    }

    /**
     * off is called when the adapter reports STATE_OFF while connType is 0.
     */
    public interface BluetoothOffListener {
        void off();
    }
}
