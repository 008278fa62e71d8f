/*
 * Reports whether Wi-Fi is switched on, using the system WifiManager.
 */
package com.melbebex.www.jcprintersdk.util;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiSupport {
    /**
     * 检测WiFi是否打开
     *
     * @param context 上下文
     * @return 返回WiFi是否开启
     */
    public static boolean isOpenWifi(Application context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns false rather than failing when getSystemService gives null.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
