/*
 * VolumeSetter variant whose label-type setter accepts every type without checking and sends it
 * straight to the printer.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 简单打印机基类
 */
public class SimplePrinter extends VolumeSetter {

    public SimplePrinter(int printerLevel) {
        super(printerLevel);
    }

    /**
     * 设置打印机到指定类型
     *
     * @param type         标签类型
     * @param labelName    自定义标签名称
     */
    @Override
    public int setLabelType(int type, String labelName, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only type and the two streams are used. The value returned by DataSend is returned
        // unchanged.
        return DataSend.printerLabelSetterInstructionSend(type, outputStream, inputStream);
    }
}
