/*
 * Controls older printer models by checking arguments before handing commands to DataSend.
 * Rejected input returns -3 without touching the streams; otherwise the DataSend result is
 * returned. Firmware update clears the shared upgrade-cancel flag, builds the instruction from the
 * file path and passes it, with the MD5, to sendFirmwareData. Calibration support depends on the
 * firmware version in OldPrinter.sPrinterInfo, and label types depend on featureLevel.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * description: 旧型号打印机的控制类
 */
public class OldPrinterController extends BaseOldPrinter {

    public OldPrinterController(int type) {
        super(type);
    }

    /**
     * description: 重置升级状态后发送固件升级指令与固件数据
     * @return void
     */
    @Override
    public void updateFirmware(final String filePath, final String model, final String version, final byte[] provideMd5, final String macAddress, final OutputStream printerOutputStream, final InputStream printerInputStream, final GlobalCallback callback) {
        // Clears the static flag first so a cancel left over from an earlier upgrade does not stop
        // this one.
        BaseOldPrinter.upgradeCancelled = false;

        // Only filePath goes into the instruction; model and version are not used here.
        byte[] instructionSend = DataGenerator.generateUpdateFirmwareInstruction(false, filePath);

        sendFirmwareData(macAddress, printerOutputStream, printerInputStream, callback, provideMd5, instructionSend);
    }

    /**
     * description: 固件版本低于3.0时不支持,且只支持1和5
     * @param id
     * @return int
     */
    @Override
    public int setPositioningCalibration(int id, OutputStream os, InputStream is, Callback callback) {
        // Firmware below 3.0 (for example 2.9) returns -3; from 3.0 up, only ids 1 and 5 are sent.
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 3.0) { // 不支持
            return -3;
        } else {
            if(id != 1 && id != 5) {
                return -3;
            }
            return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(id, os, is);
        }

    }


    /**
     * description: 密度范围为-2到3
     * @return int
     */
    @Override
    public int setPrinterDensity(String macAdress, int density, OutputStream os, InputStream is, Callback callback) {
        // Inclusive range: -2 and 3 pass, while -3 or 4 return -3; macAdress is not used.
        if(density < -2 || density > 3) {
            //密度范围限定
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, os, is);
    }

    /**
     * description: featureLevel小于2时只支持标签类型1和5
     * @return int
     */
    @Override
    public int setLabelType(int type, String model, OutputStream os, InputStream is, Callback callback) {
        // With featureLevel 0 or 1 only types 1 and 5 pass; from level 2 up, any type is sent.
        if (featureLevel < 2 && type != 1 && type != 5) {
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(type, os, is);
    }


}
