/*
 * Configures printers that accept label type, positioning calibration and firmware updates. It
 * builds on B3sPrinterInfoSetter, whose static updateCancelled flag and handshakeAndUpdate carry
 * out the update transfer.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

public class UpdatablePrinterInfoSetter extends B3sPrinterInfoSetter{
    @Override
    public int setLabelType(int type, String tearOff, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only types 1, 2, 3 and 5 are sent. For example, 5 is sent, while 4, 6 and 0 each return
        // -3 with no I/O.
        if (type ==4){
            return -3;
        }else {
            if (type >5){
                return -3;
            }else if (type <1){
                return -3;
            }else {
                return DataSend.printerLabelSetterInstructionSend(type,outputStream,inputStream,callback,false);
            }
        }
    }

    @Override
    public int setPositioningCalibration(int positioningCalibration, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioningCalibration,outputStream,inputStream,callback,false);
    }

    @Override
    public void runFirmwareUpdate(String deviceName, String firmwareVer, String deviceModel,byte[] data, String deviceSoftwareVer,OutputStream outputStream, InputStream inputStream,UpDateDeviceSoftWareCallback callback) {
        // The static cancel flag is cleared before any check. A null firmware image and a null
        // generated instruction both report code 4 and return before the handshake starts.
        B3sPrinterInfoSetter.updateCancelled = false;
        byte[] generateUpdateFirmwareInstruction;
        if (data == null){
            callback.onUpdateAbnormal(4);
            return;
        }else {
            generateUpdateFirmwareInstruction = DataGenerator.generateUpdateFirmwareInstruction(false,deviceName);
        }
        if (generateUpdateFirmwareInstruction == null) {callback.onUpdateAbnormal(4);return;}
        handshakeAndUpdate(deviceSoftwareVer,outputStream,inputStream,callback,data,generateUpdateFirmwareInstruction);
    }
}
