package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机设置器类
 */
public class SettingsPrinter extends PrinterSettingsSetter {

    public SettingsPrinter(int printerType) {
        super(printerType);
    }

    /**
     * 设置标签
     *
     * @param labelType    标签类型
     * @param serialNumber 序列号
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     */
    @Override
    public int setLabelType(int labelType, String serialNumber, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Printer types below 2 accept only label types 1 and 5. Other printer types pass any
        // label type through. -3 is returned before anything is sent.
        if (printerType < 2) {
            if (labelType != 1 && labelType != 5) {
                return -3;
            }
        }

        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
    }

    /**
     * 设置打印机浓度
     *
     * @param serialNumber 序列号
     * @param density      浓度
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     */
    @Override
    public int setPrinterDensity(String serialNumber, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Allowed density range is -2 to 3 inclusive. Out of range returns -3 without sending.
        if (density > 3 || density < -2) {
            return -3;
        }

        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
    }

    /**
     * 设置打印机定位校准
     *
     * @param labelType    标签类型
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @param callback     回调
     */
    @Override
    public int setPositioningCalibration(int labelType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // 仅支持标签类型1和5
        if (labelType != 1 && labelType != 5) {
            return -3;
        }

        // Passes false as the last argument, unlike the label and density sends above.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }
}
