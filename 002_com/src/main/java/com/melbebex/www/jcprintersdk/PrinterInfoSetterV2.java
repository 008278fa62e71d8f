/*
 * Applies printer settings by sending DataSend commands after range checks on the inputs; a
 * rejected or unsupported setting returns -3 without contacting the printer, and version only
 * affects label type checks.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterInfoSetterV2 implements PrinterInfoSetter {

    /**
     * Set once by the constructor; setLabelType checks label types only while it is below 2.
     */
    public int version;

    /**
     * 构造函数
     */
    public PrinterInfoSetterV2(int version) {
        this.version = version;
    }

    @Override
    public int setPrinterDensity(String uid, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Density must be 1 to 15 inclusive; e.g. 0 or 16 return -3 with nothing sent.
        if (density > 15 || density < 1) {
            return -3;
        } else {
            return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
        }
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Speed is not supported by this setter and always gives -3.
        return -3;
    }

    @Override
    public int setLabelType(int labelType, String uid, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // For versions below 2 only label types 1, 2, 3 and 5 pass, while 4, anything above 5 and
        // anything below 1 return -3; version 2 and up send any value unchecked.
        if (version < 2) {
            if (labelType == 4) {
                return -3;
            } else if (labelType > 5) {
                return -3;
            } else if (labelType < 1) {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPositioningCalibration(int labelGap, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelGap, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int printerAutoShutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Auto shut-down time must be 1 to 4; e.g. 5 returns -3.
        if (printerAutoShutDownTime > 4 || printerAutoShutDownTime < 1) {
            return -3;
        } else {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(printerAutoShutDownTime, outputStream, inputStream, callback, false);
        }
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Print mode is passed on without a range check, unlike PrinterInfoSetterV4, which accepts
        // only 2.
        return DataSend.setPrintMode(printMode, outputStream, inputStream, callback);
    }

    @Override
    public int setPrinterLanguage(int printerLanguage, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLanguageSetterInstructionSend(printerLanguage, outputStream, inputStream, callback, false);
    }

    /**
     * Network setup over Bluetooth is not supported and always gives -3; ssid and password are not
     * used.
     */
    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Volume level is not supported and always gives -3.
     */
    @Override
    public int setVolumeLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Anti level is not supported and always gives -3.
     */
    @Override
    public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setDeviceVoice(int level, OutputStream outputStream, InputStream inputStream) {
        // Device and Bluetooth voice take no callback and return DataSend's result directly.
        return DataSend.setDeviceVoiceSend(level, outputStream, inputStream);
    }

    @Override
    public int setBluetoothVoice(int isOpen, OutputStream outputStream, InputStream inputStream) {
        return DataSend.setBluetoothVoiceSend(isOpen, outputStream, inputStream);
    }

    @Override
    public int setLabelMaterial(int materialType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Label material is sent unchecked; PrinterInfoSetterV4 refuses it with -3.
        return DataSend.setLabelMaterial(materialType, outputStream, inputStream, callback, false);
    }

}
