/*
 * Result of a Wi-Fi query; wifiName defaults to an empty string rather than null.
 */
package com.melbebex.www.jcprintersdk.bean;

public class WifiResult extends BaseResult {
    // 当前连接wifi
    public String wifiName = "";

    public WifiResult() {

    }

    public WifiResult(int code) {
        super(code);
    }
}
