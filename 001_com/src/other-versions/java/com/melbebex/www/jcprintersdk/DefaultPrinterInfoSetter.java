/*
 * Sends density, speed, label type, positioning calibration, reset and auto shut-down time
 * straight to the printer through DataSend and returns its int result. None of these values is
 * range-checked here. Print mode and Bluetooth network setup are answered locally without I/O.
 * Firmware update behaviour is inherited from FirmwareUpdatePrinterInfoSetter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class DefaultPrinterInfoSetter extends FirmwareUpdatePrinterInfoSetter{
    @Override
    public int setPrinterDensity(String s, int i, OutputStream outputStream, InputStream inputStream,Callback callback) {
        // Only the int argument reaches DataSend; the string argument plays no part.
        return DataSend.printerDensitySetterInstructionSend(i,outputStream,inputStream,callback,false);
    }

    @Override
    public int setPrinterSpeed(int i, OutputStream outputStream, InputStream inputStream,Callback callback) {
        return DataSend.printerSpeedSetterInstructionSend(i,outputStream,inputStream,callback,false);
    }

    @Override
    public int setLabelType(int printingMode, String s, OutputStream outputStream, InputStream inputStream,Callback callback){
        // Unlike UpdatablePrinterInfoSetter, no type range is enforced, so a value such as 4 is
        // sent as-is.
        return DataSend.printerLabelSetterInstructionSend(printingMode,outputStream,inputStream,callback,false);
    }

    @Override
    public int setPositioningCalibration(int calibration, OutputStream outputStream, InputStream inputStream,Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(calibration,outputStream,inputStream,callback,false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream,Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream,inputStream,callback,false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int autoShutDownTime, OutputStream outputStream, InputStream inputStream,Callback callback) {
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(autoShutDownTime,outputStream,inputStream,callback,false);
    }

    @Override
    public int setPrintMode(int printingMode, OutputStream outputStream, InputStream inputStream,Callback callback) {
        // only mode 1 is accepted
        if (printingMode == 1){
            return 0;
        }else {
            return -3;
        }
    }

    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream outputStream, InputStream inputStream,Callback callback) {
        // Returns -3 without I/O, so the network name and password never leave this method.
        return -3;
    }
}
