/*
 * Keeps PrinterSettingsSetter's behaviour but narrows the accepted values for calibration, density
 * and, on low printer types, label type. All three forward with the flag set to true.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class PrinterModelB extends PrinterSettingsSetter {

    public PrinterModelB(int version) {
        super(version);
    }

    @Override
    public int setPositioningCalibration(int positioning, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only positioning 1 or 5 is sent. For example, 3 returns -3.
        if (positioning != 1 && positioning != 5) {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioning, outputStream, inputStream, callback, false);
    }


    @Override
    public int setPrinterDensity(String printerModel, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The accepted density runs from -2 to 3, so 0 is sent and 4 returns -3. The flag here is
        // true, unlike DefaultPrinterSetter.
        if (density < -2 || density > 3) {

            return -3;
        }


        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
    }


    @Override
    public int setLabelType(int value, String address, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // printerType is inherited. Below 2 only label types 1 and 5 are allowed, while types 2
        // and up forward any value.
        if (printerType < 2) {
            if (value != 1 && value != 5) {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(value, outputStream, inputStream, callback, true);
    }


}
