/*
 * VolumePrinterSetter variant whose setLabelType ignores the beans string. It returns DataSend's
 * result for the label-type instruction, sent with its final flag set to true.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class VolumePrinterSetterV2 extends VolumePrinterSetter {

    public VolumePrinterSetterV2(int printMode) {
        super(printMode);
    }

    @Override
    public int setLabelType(int labelType, String beans, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, true);
    }
}
