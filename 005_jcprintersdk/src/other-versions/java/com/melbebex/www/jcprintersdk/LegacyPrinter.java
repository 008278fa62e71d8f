/*
 * Settings for older printers. Density, speed, calibration, reset and auto shutdown each forward
 * their value to a DataSend call and return its int result unchanged. Print mode sends nothing and
 * only reports whether the mode is supported. No value is range-checked here; DataSend receives
 * each one as given.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 旧的打印机设置
 */
public class LegacyPrinter extends DefaultPrinterInfoSetter {

    public LegacyPrinter(int printerLevel) {
        super(printerLevel);
    }

    /**
     * 设置打印机打印密度
     *
     * @param address      蓝牙地址
     * @param density      密度
     */
    @Override
    public int setPrinterDensity(String address, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only density and the streams reach DataSend. The address plays no part in the command
        // that is sent.
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream);
    }

    /**
     * 设置打印机打印速度
     *
     * @param speed        速度
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The speed is sent as given, with no limits applied here.
        return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream);
    }

    /**
     * 设置打印机校准
     *
     * @param value        校准值
     */
    @Override
    public int setPositioningCalibration(int value, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(value, outputStream, inputStream);
    }

    /**
     * 设置打印机打印模式
     *
     * @param printModel   打印模式
     */
    @Override
    public int setPrintMode(int printModel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No command is written. Mode 1 returns 0 and any other mode, such as 2, returns -3.
        if (printModel == 1) {
            return 0;
        } else {
            return -3;
        }
    }

    /**
     * 打印机恢复出厂设置
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Takes no value; only the streams are passed.
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream);
    }

    /**
     * 设置打印机自动关机时间
     *
     * @param time         自动关机时间
     */
    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The time is forwarded as given, and its unit is whatever DataSend expects.
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, outputStream, inputStream);
    }
}
