/*
 * Printer settings for upgradable models: label type with a level check, positioning calibration,
 * and firmware update.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 可以升级打印机设置
 */
public class UpgradablePrinter extends LegacyPrinterInfoSetter {

    public UpgradablePrinter(int printerLevel) {
        super(printerLevel);
    }

    /**
     * 设置打印机到指定类型
     *
     * @param type         标签类型
     * @param labelName    自定义标签名称
     */
    @Override
    public int setLabelType(int type, String labelName, OutputStream outputStream, InputStream inputStream, Callback callback) {

        //低版本打印机只支持部分标签类型
        if (printerLevel < 2) {
            // Below level 2, only types 1, 2, 3 and 5 are sent. For example, type 4 or 6 returns
            // -3 without writing. Level 2 and above send any type.
            if (type == 4) {
                return -3;
            } else if (type > 5) {
                return -3;
            } else if (type < 1) {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(type, outputStream, inputStream);
    }

    /**
     * 设置打印机校准
     *
     * @param type         校准值
     */
    @Override
    public int setPositioningCalibration(int type, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The value goes straight to DataSend without a range check, and its result is returned
        // unchanged.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(type, outputStream, inputStream);
    }

    /**
     * 打印机固件升级
     */
    @Override
    public void runFirmwareUpdate(String bleAddress, String bleName, String dfuFileUrl, byte[] dfuFileData,
                                  String dfuFileMd5, OutputStream outputStream, InputStream inputStream,
                                  GlobalCallback callback) {
        // 设置取消升级固件到false
        LegacyPrinterInfoSetter.updateCancelled = false;
        // updateCancelled is static and shared, so it is reset just before this run; a cancel from
        // an earlier run would otherwise affect this one. The generated instruction and the file
        // data and MD5 are then passed to the handshake.
        byte[] data = DataGenerator.generateUpdateFirmwareInstruction(false, bleAddress);
        //开始升级握手操作
        startUpdateHandshake(dfuFileMd5, outputStream, inputStream, callback, dfuFileData, data);
    }
}
