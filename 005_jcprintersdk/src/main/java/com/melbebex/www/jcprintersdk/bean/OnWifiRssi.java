/*
 * Event carrying one RSSI reading set at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnWifiRssi extends OnBaseData {
    public int rssi;

    public OnWifiRssi(int rssi) {
        this.rssi = rssi;
    }
}
