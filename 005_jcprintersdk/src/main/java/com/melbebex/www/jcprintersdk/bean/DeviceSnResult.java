/*
 * Pairs a status code with a serial-number string that starts empty rather than null.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 设备 SN 结果
 */
public class DeviceSnResult extends BaseResult {

    public String sn = "";

    public DeviceSnResult() {
    }

    public DeviceSnResult(int code) {
        super(code);
    }
}
