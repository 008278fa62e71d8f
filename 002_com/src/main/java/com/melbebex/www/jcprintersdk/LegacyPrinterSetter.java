/*
 * Passes each setting straight to DataSend with the final flag false and no range or capability
 * check, returning the sender's int result. Print mode accepts only 1, and Wi‑Fi provisioning
 * always returns -3; neither writes to the stream.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class LegacyPrinterSetter extends ProtocolV1InfoSetter {

    public LegacyPrinterSetter(int version) {
        // The version is forwarded unchanged to ProtocolV1InfoSetter.
        super(version);
    }

    /**
     * 设置浓度
     */
    @Override
    public int setPrinterDensity(String cmd, int density, OutputStream outputStream, InputStream inputStream, Callback cb) {
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, cb, false);
    }

    /**
     * 设置打印速度
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback cb) {
        return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, cb, false);
    }

    /**
     * 设置标签类型
     */
    @Override
    public int setLabelType(int labelType, String cmd, OutputStream outputStream, InputStream inputStream, Callback cb) {
        // Only the int parameter is sent; the String argument is never used.
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, cb, false);
    }

    /**
     * 校准
     */
    @Override
    public int setPositioningCalibration(int id, OutputStream outputStream, InputStream inputStream, Callback cb) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(id, outputStream, inputStream, cb, false);
    }

    /**
     * 设置打印模式，仅支持模式 1
     */
    @Override
    public int setPrintMode(int cmd, OutputStream outputStream, InputStream inputStream, Callback cb) {
        // Mode 1 returns 0 as a no-op. Any other mode returns -3, and nothing is sent either way.
        if(cmd == 1){
            return 0;
        }
        return -3;
    }

    /**
     * 重置打印机
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback cb) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, cb, false);
    }

    /**
     * 设置自动关机时间
     */
    @Override
    public int setPrinterAutoShutDownTime(int shutDownTime, OutputStream outputStream, InputStream inputStream, Callback cb) {
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(shutDownTime, outputStream, inputStream, cb, false);
    }

    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream outputStream, InputStream inputStream, Callback cb) {
        // Always -3; the network name and password are ignored.
        return -3;
    }
}
