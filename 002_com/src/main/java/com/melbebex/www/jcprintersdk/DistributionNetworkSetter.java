package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 配网设置类
 */
public class DistributionNetworkSetter extends DefaultPrinterSetter {
    /**
     * 设置蓝牙配网
     *
     * @param wifiName     WIFI账号
     * @param wifiPassword WIFI密码
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     */
    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Maps the send result to 0 on success and -1 on failure; the callback is not used.
        if (DataSend.printerSetterWifiNameAndWifiPasswordSend(outputStream, inputStream, wifiName, wifiPassword)) {
            return 0;
        } else {
            return -1;
        }
    }
}
