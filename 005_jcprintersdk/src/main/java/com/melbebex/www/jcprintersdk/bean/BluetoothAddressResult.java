/*
 * Pairs a status code with a Bluetooth MAC string. Constructors without a mac argument leave mac
 * empty, not null.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 蓝牙地址返回结果
 */
public class BluetoothAddressResult extends BaseResult {

    public String mac = "";

    public BluetoothAddressResult(int code) {
        super(code);
    }

    public BluetoothAddressResult(int code, String mac) {
        super(code);
        this.mac = mac;
    }

    public BluetoothAddressResult() {

    }
}
