/*
 * Narrows the base info getter. The Bluetooth address is queried only when JCPrinter.printerInfo
 * reports hardware version 5.0 or later, and the network state query returns -3 without any I/O.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterInfoGetterImpl extends BasePrinterInfoGetter {

    /**
     * 硬件版本低于5.0时不支持获取蓝牙地址
     *
     * @return address
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream cout, InputStream din, Callback callback) {
        double version = JCPrinter.printerInfo.getPrinterHardwareVersionNumber();
        if (version < 5.0) {
            // A version of 4.9, for example, returns the string "-3" and sends nothing.
            return "-3";
        }
        return super.getPrinterBluetoothAddress(cout, din, callback);
    }

    /**
     * 不支持获取网络状态
     */
    @Override
    public int getPrinterNetworkState(OutputStream cout, InputStream din, Callback callback) {
        return -3;
    }
}
