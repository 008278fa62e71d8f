/*
 * Reacts to Bluetooth broadcasts: an ACL disconnect shows a short toast on the given context.
 * Adapter on/off changes, any other action and a null action do nothing.
 */
package com.melbebex.www.jcprintersdk.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * @desc: 蓝牙广播接受器
 */
public class BluetoothMonitorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED://蓝牙的开关状态改变广播
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED://蓝牙设备断开连接广播
                    Toast.makeText(context,"蓝牙设备已断开",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
