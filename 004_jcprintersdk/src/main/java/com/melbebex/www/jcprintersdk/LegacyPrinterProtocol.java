package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Protocol variant that sends each setting through DataSend with the final flag false. Print mode
 * only accepts 1, and network setup is unsupported.
 */
public class LegacyPrinterProtocol extends ProtocolV1InfoSetter {

    public LegacyPrinterProtocol(int customPrinterProtocolVersion) {
        super(customPrinterProtocolVersion);
    }

    /**
     * 设置打印头密度
     *
     * @param btAddress     打印机蓝牙地址
     * @param level         待设置的浓度参数
     * @param outputStream  调用sdk的输出流
     * @param inputStream   调用sdk的输入流
     * @param customCallback 回调函数
     * @return 0代表成功 其余代表错误码
     */
    @Override
    public int setPrinterDensity(String btAddress, int level, OutputStream outputStream, InputStream inputStream, Callback customCallback) {
        // The Bluetooth address is not used by this protocol; only the streams carry the command.
        return DataSend.printerDensitySetterInstructionSend(level, outputStream, inputStream, customCallback, false);
    }

    /**
     * 设置打印头速度
     *
     * @param level         待设置的速度参数
     * @param outputStream  调用sdk的输出流
     * @param inputStream   调用sdk的输入流
     * @param customCallback 回调函数
     * @return 0代表成功 其余代表错误码
     */
    @Override
    public int setPrinterSpeed(int level, OutputStream outputStream, InputStream inputStream, Callback customCallback) {
        return DataSend.printerSpeedSetterInstructionSend(level, outputStream, inputStream, customCallback, false);
    }

    /**
     * 设置纸张类型
     *
     * @param paperType     纸张类型
     * @param btAddress     打印机蓝牙地址
     * @param outputStream  调用sdk的输出流
     * @param inputStream   调用sdk的输入流
     * @param customCallback 回调函数
     * @return 0代表成功 其余代表错误码
     */
    @Override
    public int setLabelType(int paperType, String btAddress, OutputStream outputStream, InputStream inputStream, Callback customCallback) {
        // The address is ignored here as well.
        return DataSend.printerLabelSetterInstructionSend(paperType, outputStream, inputStream, customCallback, false);
    }

    /**
     * 设置标签对中偏移校准
     *
     * @param level         校准参数
     * @param outputStream  调用sdk的输出流
     * @param inputStream   调用sdk的输入流
     * @param customCallback 回调函数
     * @return 0代表成功 其余代表错误码
     */
    @Override
    public int setPositioningCalibration(int level, OutputStream outputStream, InputStream inputStream, Callback customCallback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(level, outputStream, inputStream, customCallback, false);
    }

    /**
     * 设置打印方式
     *
     * @param printMode     打印方式，仅支持1
     * @param outputStream  调用sdk的输出流
     * @param inputStream   调用sdk的输入流
     * @param customCallback 回调函数
     * @return 0代表成功 其余代表错误码
     */
    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback customCallback) {
        // No command is sent. Mode 1 is accepted as is, and any other value returns -3 without
        // touching the streams.
        if (printMode == 1) {
            return 0;
        } else {
            return -3;
        }
    }

    /**
     * 设置恢复出厂设置
     *
     * @param outputStream  调用sdk的输出流
     * @param inputStream   调用sdk的输入流
     * @param customCallback 回调函数
     * @return 0代表成功 其余代表错误码
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback customCallback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, customCallback, false);
    }

    /**
     * 设置关机时间
     *
     * @param minute        关机时间
     * @param outputStream  调用sdk的输出流
     * @param inputStream   调用sdk的输入流
     * @param customCallback 回调函数
     * @return 0代表成功 其余代表错误码
     */
    @Override
    public int setPrinterAutoShutDownTime(int minute, OutputStream outputStream, InputStream inputStream, Callback customCallback) {
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(minute, outputStream, inputStream, customCallback, false);
    }

    /**
     * 不支持
     *
     * @return -3
     */
    @Override
    public int setBluetoothDistributionNetwork(String ssid, String address, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns -3, the same unsupported code as setPrintMode, and sends nothing.
        return -3;
    }


}
