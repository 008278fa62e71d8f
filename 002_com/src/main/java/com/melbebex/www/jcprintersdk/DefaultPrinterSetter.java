/*
 * Checks the arguments of printer setting requests and forwards the supported ones to the static
 * DataSend senders, passing false as the final flag and returning the sender's result unchanged.
 * Unsupported settings return -3 and touch neither stream. A few settings are forwarded with no
 * range check, and setVolumeLevel returns 0 without sending anything.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

import java.io.InputStream;
import java.io.OutputStream;

public class DefaultPrinterSetter implements PrinterInfoSetter {

    @Override
    public int setPrinterDensity(String name, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only densities 1 through 5 reach the printer. For example, 0 or 6 returns -3 and nothing
        // is written to outputStream.
        if (density > 5 || density < 1) {
            return -3;
        }

        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Speed is never sent by this setter. Every call returns -3, whatever the speed.
        return -3;
    }

    @Override
    public int setLabelType(int value, String address, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The label type value is forwarded without a check, and address plays no part in the
        // command.
        return DataSend.printerLabelSetterInstructionSend(value, outputStream, inputStream, callback, false);
    }

    @Override
    public int setLabelMaterial(int value, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPositioningCalibration(int positioning, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioning, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only mode 1 gives 0, and it is not sent to the printer. Any other mode gives -3.
        return mode == 1 ? 0 : -3;
    }

    @Override
    public int setPrinterAutoShutDownTime(int shutdownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Accepted shutdown times are 1 to 4. For example, 5 returns -3 before any command is
        // built.
        if (shutdownTime > 4 || shutdownTime < 1) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(shutdownTime, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassWord, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setVolumeLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns 0 for any level without using either stream.
        return 0;
    }

    @Override
    public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // This sender takes no trailing boolean flag, and level is passed as given.
        return DataSend.printerAntiSetterSend(level, outputStream, inputStream, callback);
    }

    @Override
    public int setDeviceVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        // The two voice setters take no callback and return DataSend's result as is.
        return DataSend.setDeviceVoiceSend(voice, outputStream, inputStream);
    }

    @Override
    public int setBluetoothVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        return DataSend.setBluetoothVoiceSend(voice, outputStream, inputStream);
    }


}
