/*
 * Sets printer parameters by passing each value and the caller's streams to a DataSend routine and
 * returning its status. The address and callback arguments are not used.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机参数设置接口
 */
public class PrinterSetterAdapter extends DefaultPrinterInfoSetter {

    public PrinterSetterAdapter(int type) {
        super(type);
    }

    @Override
    public int setPrinterDensity(String address, int density, OutputStream bos, InputStream bis, Callback callback) {
        return DataSend.printerDensitySetterInstructionSend(density, bos, bis);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream bos, InputStream bis, Callback callback) {
        return DataSend.printerSpeedSetterInstructionSend(speed, bos, bis);
    }

    @Override
    public int setPositioningCalibration(int value, OutputStream bos, InputStream bis, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(value, bos, bis);
    }

    @Override
    public int setPrintMode(int value, OutputStream bos, InputStream bis, Callback callback) {
        int state;

        // Sends nothing to the printer: a value of 1 reports success as 0, and any other value
        // returns -3.
        if (value == 1) {
            state = 0;
        } else {
            state = -3;
        }
        return state;
    }

    @Override
    public int setPrinterReset(OutputStream bos, InputStream bis, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(bos, bis);
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream bos, InputStream bis, Callback callback) {
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, bos, bis);
    }
}
