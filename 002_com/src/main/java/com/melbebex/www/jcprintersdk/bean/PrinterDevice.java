/*
 * Mutable record of one printer found on the network; address, name and IP have setters, while
 * port and connection count are set through their public fields.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * A Wi-Fi printer found by the UDP scan: its address, name, port and connection count.
 */
public class PrinterDevice {
    public String deviceIp;
    public String deviceName;
    public String deviceAddress;
    public int port;
    public int connNum;

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
