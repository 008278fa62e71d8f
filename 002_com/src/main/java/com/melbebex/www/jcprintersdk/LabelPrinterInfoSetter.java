/*
 * Settings for label printers that change three SettingsPrinter operations: print mode is answered
 * without contacting the printer, while label type and positioning calibration are sent through
 * DataSend.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 标签类打印机设置
 */
public class LabelPrinterInfoSetter extends SettingsPrinter {

    public LabelPrinterInfoSetter(int version) {
        super(version);
    }

    /**
     * Only mode 2 is accepted, returning 0 with nothing sent; any other mode returns -3.
     */
    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (printMode == 2) {
            return 0;
        } else {
            return -3;
        }
    }

    /**
     * Unlike calibration below, this passes true as the last DataSend flag; uid is not used.
     */
    @Override
    public int setLabelType(int labelType, String uid, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
    }

    @Override
    public int setPositioningCalibration(int labelGap, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelGap, outputStream, inputStream, callback, false);
    }
}
