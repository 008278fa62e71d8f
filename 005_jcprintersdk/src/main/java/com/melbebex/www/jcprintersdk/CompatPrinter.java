/*
 * Blocks the Bluetooth address query for printers whose hardware version is below 5.0 and
 * otherwise passes it to PrinterInfoGetterImpl.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.BluetoothAddressResult;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 兼容老版本的设置蓝牙信息
 */
public class CompatPrinter extends PrinterInfoGetterImpl {
    public CompatPrinter(int printLevel) {
        super(printLevel);
    }

    /**
     * 获取打印机蓝牙地址
     *
     * @return 蓝牙地址
     */
    @Override
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Reads the shared static OldPrinter.sPrinterInfo. Version 4.x returns result code -3
        // without using the streams, while 5.0 and above go to the parent.
        if (OldPrinter.sPrinterInfo.getPrinterHardwareVersionNumber() < 5.0) {
            return new BluetoothAddressResult(-3);
        }
        return super.getPrinterBluetoothAddress(outputStream, inputStream, callback);
    }
}
