/*
 * Holds the Wi-Fi network name and password that are passed when configuring the printer's Wi-Fi.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * wifi配置
 */
public class WifiConfigureParameter {
    // wifi名称
    public String wifiName;
    // wifi密码
    public String wifiPassWord;

    public WifiConfigureParameter(String wifiName, String wifiPassWord) {
        this.wifiName = wifiName;
        this.wifiPassWord = wifiPassWord;
    }
}
