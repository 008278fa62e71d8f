package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.bean.PrinterDevice;

/**
 * @Description: 蓝牙扫描结果回调
 */
public interface ScanCallback {

    /**
     * 扫描结果回调
     *
     * @param printerDevice 扫描到的打印机对象
     */
    void onScan(PrinterDevice printerDevice);

    /**
     * 扫描结束
     */
    void onFinish();
}
