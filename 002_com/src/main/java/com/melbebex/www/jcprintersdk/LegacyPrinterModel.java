/*
 * Printer settings for the protocol V1 setter family. Density, speed, calibration, reset and auto
 * shutdown are forwarded straight to DataSend with the flag false and no range checks. Print mode
 * and network setup are answered locally, and every setting not overridden here comes from
 * ProtocolV1InfoSetter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class LegacyPrinterModel extends ProtocolV1InfoSetter {


    /**
     * version goes to the ProtocolV1InfoSetter constructor. This class adds no fields of its own.
     */
    public LegacyPrinterModel(int version) {
        super(version);
    }

    @Override
    public int setPrinterDensity(String name, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Unlike DefaultPrinterSetter, there is no density range check here, so every value is
        // forwarded.
        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPositioningCalibration(int calibrationType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(calibrationType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Mode 1 gives 0 and any other mode gives -3. Neither case uses the streams.
        return mode == 1 ? 0 : -3;
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int shutdownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No range check applies here, unlike the 1 to 4 limit in DefaultPrinterSetter.
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(shutdownTime, outputStream, inputStream, callback, false);
    }

    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassWord, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The Wi-Fi name and password are ignored, and -3 is returned without I/O.
        return -3;
    }
}
