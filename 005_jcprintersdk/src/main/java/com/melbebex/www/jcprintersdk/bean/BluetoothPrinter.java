package com.melbebex.www.jcprintersdk.bean;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * @program: jcprintersdk
 * @description: 自定义蓝牙设备类
 */
public class BluetoothPrinter {

    /**
     * 蓝牙设备名
     */
    public String printerName;

    /**
     * 蓝牙设备 mac 地址
     */
    public String macAddress;

    /**
     * 蓝牙设备的信号强度
     */
    public int rssi;

    /**
     * 蓝牙设备
     */
    public BluetoothDevice device;

    /**
     * 无参构造方法
     */
    public BluetoothPrinter() {
    }

    /**
     * 有参构造方法
     *
     * @param printerName 打印机名字
     * @param macAddress  打印机 mac 地址
     * @param rssi        打印机信号强度
     */
    public BluetoothPrinter(String printerName, String macAddress, int rssi) {
        // The device field stays null when this constructor is used.
        this.printerName = printerName;
        this.macAddress = macAddress;
        this.rssi = rssi;
    }

    /**
     * 重写 equals 方法
     *
     * @param o 在同个页面中扫描到的两个 BluetoothPrinter
     * @return 是否相同
     */
    @Override
    public boolean equals(@Nullable Object o) {
        // Equality depends only on printerName. macAddress, rssi and device are ignored, so two
        // scan results with the same name count as equal.
        BluetoothPrinter aPrinter = (BluetoothPrinter) o;
        return Objects.equals(printerName, aPrinter.printerName);

    }

    /**
     * 重写 hashCode 方法，与 equals 保持一致
     *
     * @return 哈希值
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(printerName);
    }

}
