/*
 * Sets printer options by passing each value, the given streams and the callback to a matching
 * DataSend helper, and returns that helper's int result unchanged. Print mode and Wi-Fi network
 * setup send nothing at all: mode 1 returns 0, while any other mode and every network request
 * return -3.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolPrinterCommands extends FirmwareUpdatePrinterInfoSetter {

    /**
     * 设置浓度
     *
     * @param printerName  打印机型号
     * @param densityValue 浓度值
     */
    @Override
    public int setPrinterDensity(String printerName,int densityValue, OutputStream os, InputStream is, Callback c) {
        // Only the density value is sent, and the model name does not reach the helper.
        return DataSend.printerDensitySetterInstructionSend(densityValue, os, is, c,false);
    }

    /**
     * 设置速度
     *
     * @param speed 速度
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream os, InputStream is, Callback c) {
        return DataSend.printerSpeedSetterInstructionSend(speed, os, is, c,false);
    }

    /**
     * 设置校准值
     *
     * @param calibration 校准值
     */
    @Override
    public int setPositioningCalibration(int calibration, OutputStream os, InputStream is, Callback c) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(calibration, os, is, c,false);
    }

    /**
     * 设置打印类型，仅接受1，其余返回-3
     *
     * @param printType 打印类型
     */
    @Override
    public int setPrintMode(int printType, OutputStream os, InputStream is, Callback c) {
        // No command is sent: printType 1 gives 0, and printType 2 gives -3 without touching the
        // streams.
        return printType == 1 ? 0 : -3;
    }

    /**
     * 重置打印机
     */
    @Override
    public int setPrinterReset(OutputStream os, InputStream is, Callback c) {
        return DataSend.printerResetSetterInstructionSend(os, is, c,false);
    }

    /**
     * 设置自动关机时间
     *
     * @param autoShutdownTime 时间值
     */
    @Override
    public int setPrinterAutoShutDownTime(int autoShutdownTime, OutputStream os, InputStream is, Callback c) {
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(autoShutdownTime, os, is, c,false);
    }

    /**
     * 蓝牙设备配网，此处不支持，返回-3
     *
     * @param wifiName     wifi名称
     * @param wifiPassword wifi密码
     */
    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream os, InputStream is, Callback c) {
        // This returns before any stream is used, so the Wi-Fi name and password never reach the
        // printer.
        return -3;
    }

}
