/*
 * Applies settings for another printer group: most values go to the printer through DataSend,
 * density is range-checked, print mode is answered locally, and several settings are refused with
 * -3 and nothing sent.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The version given to the constructor is not stored, so every instance behaves the same.
 */
public class PrinterInfoSetterV4 implements PrinterInfoSetter {


    /**
     * 构造函数
     */
    public PrinterInfoSetterV4(int version) {
    }

    @Override
    public int setPrinterDensity(String uid, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Narrower than PrinterInfoSetterV2: density must be 1 to 5, so e.g. 6 returns -3.
        if (density > 5 || density < 1) {
            return -3;
        } else {
            return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
        }
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Speed is sent without a range check, while PrinterInfoSetterV2 refuses speed altogether.
        return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, callback, false);
    }

    @Override
    public int setLabelType(int labelType, String uid, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Any label type is sent; there is no version-based check as in PrinterInfoSetterV2.
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPositioningCalibration(int labelGap, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelGap, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only mode 2 is accepted and returns 0 with no command sent; others return -3.
        if (printMode == 2) {
            return 0;
        } else {
            return -3;
        }
    }

    @Override
    public int setPrinterAutoShutDownTime(int printerAutoShutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Auto shut-down is refused here, while PrinterInfoSetterV2 accepts 1 to 4.
        return -3;
    }

    @Override
    public int setPrinterLanguage(int printerLanguage, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLanguageSetterInstructionSend(printerLanguage, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Always -3, like label material, volume and anti level below.
        return -3;
    }

    @Override
    public int setLabelMaterial(int materialType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setVolumeLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setDeviceVoice(int level, OutputStream outputStream, InputStream inputStream) {
        // Voice settings are sent unchecked and without a callback.
        return DataSend.setDeviceVoiceSend(level, outputStream, inputStream);
    }

    @Override
    public int setBluetoothVoice(int isOpen, OutputStream outputStream, InputStream inputStream) {
        return DataSend.setBluetoothVoiceSend(isOpen, outputStream, inputStream);
    }
}
