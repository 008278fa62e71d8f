/*
 * InfoSetter subclass that passes the printer type to its superclass and overrides three settings.
 * Print mode accepts only mode 2, returns -3 for any other mode and writes nothing. Label type and
 * positioning calibration go straight to DataSend instruction senders over the given streams. The
 * callback argument is ignored in all three.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class DeviceV1Printer extends InfoSetter {

    public DeviceV1Printer(int printerType) {
        super(printerType);
    }

    @Override
    public int setPrintMode(int index, OutputStream os, InputStream is, Callback callback) {
        // Mode 2 gets 0 without any I/O; for example, mode 1 or 3 returns -3.
        if (index != 2) {
            return -3;
        }
        return 0;
    }

    @Override
    public int setLabelType(int labelType, String modelName, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerLabelSetterInstructionSend(labelType,os,is);
    }



    @Override
    public int setPositioningCalibration(int hEnd,OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(hEnd,os,is);
    }
}
