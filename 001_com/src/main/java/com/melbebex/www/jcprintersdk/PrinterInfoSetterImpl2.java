/*
 * Keeps the firmware-update setter's behaviour except that Bluetooth network distribution is
 * refused with -3, without touching either stream or the callback.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterInfoSetterImpl2 extends FirmwareUpdatePrinterInfoSetter {

    /**
     * 提示不支持此功能
     *
     * @return 状态码
     */
    @Override
    public int setBluetoothDistributionNetwork(String text, String devName, OutputStream cout, InputStream din, Callback callback) {
        return -3;
    }
}
