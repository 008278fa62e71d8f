/*
 * Implements the printer settings interface for one printer family and runs firmware upgrades over
 * a raw output/input stream pair. Most setters range-check their argument and return -3 for
 * rejected or unsupported requests; otherwise they pass the value to a DataSend routine and return
 * its result. setUpdateFirmwareRequest instead starts a FirmwareUpdateThread. That thread runs
 * upgradeFirmware, then handshakeAndUpgrade, then sendFirmwareData, and reports the outcome
 * through the callback. Two pieces of state are shared: the static isStop flag, which cancellation
 * sets and each upgrade clears when it starts, and lastProgress, which stops the same percentage
 * being reported twice. Each result branch of an upgrade sets PrinterStatusFlag back to enabled.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

public class FirmwareUpdatePrinterInfoSetter implements PrinterInfoSetter {

    /**
     * The flag is static, so it is shared by every instance and every running upgrade thread.
     * cancelUpdateFirmwareRequest sets it, upgradeFirmware clears it when a thread starts, and
     * handshakeAndUpgrade and the send loop check it.
     */
    public static boolean isStop = false;

    /**
     * Holds the last whole percentage passed to onUpgradeProgress. It is reset to 0 per request,
     * and parseUpgradeProgress compares against it so an unchanged percentage is not reported
     * again.
     */
    public int lastProgress;

    @Override
    public int setPrinterDensity(String printerType, int printerDensity, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Accepts densities from -2 to 5 inclusive; anything else returns -3 without writing to
        // the stream. For example, 6 or -3 is rejected and 0 is sent.
        if(printerDensity > 5 || printerDensity < -2) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(printerDensity, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterSpeed(int printerSpeed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns -3 for every speed and never touches the streams.
        return -3;
    }

    @Override
    public int setLabelType(int labelType, String printerType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only 1, 2, 3 and 5 pass. 4 is rejected explicitly, and the other two checks reject
        // values above 5 or below 1, each with -3.
        if (labelType == 4) {
            return -3;
        } else if (labelType > 5) {
            return -3;
        } else if (labelType < 1) {
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPositioningCalibration(int positioningMode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // There is no range check here; the mode goes straight to DataSend and its result is
        // returned unchanged.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioningMode, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrinterAutoShutDownTime(int shutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Only 1 to 4 inclusive are sent; any other value returns -3.
        if(shutDownTime > 4 || shutDownTime < 1) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(shutDownTime, outputStream, inputStream, callback, false);
    }

    @Override
    public int setPrintMode(int code, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Nothing is sent in either case: code 1 reports 0 and any other code reports -3.
        if(code == 1) {
            return 0;
        }
        return -3;
    }

    @Override
    public int setPrinterLanguage(int code, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // There is no argument to validate, so the reset instruction is always sent and DataSend's
        // result is returned.
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    @Override
    public int setLabelMaterial(int code, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public void setUpdateFirmwareRequest(String printerType, String fileType, String deviceVersion, byte[] fileData, String fileCrc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Reset before the thread starts so a percentage left from an earlier upgrade does not
        // suppress the first report of this one.
        lastProgress = 0;
        FirmwareUpdatePrinterInfoSetter.FirmwareUpdateThread updateThread = new FirmwareUpdatePrinterInfoSetter.FirmwareUpdateThread(printerType, fileType, deviceVersion, fileData, fileCrc, outputStream, inputStream, callback);
        // Returns at once. The outcome arrives later through the callback, which is called from
        // the new thread rather than the caller's.
        updateThread.start();
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // Only raises the flag. The worker notices it in handshakeAndUpgrade or at the top of the
        // send loop, re-enables PrinterStatusFlag and ends without calling the callback. A cancel
        // made before upgradeFirmware starts is lost, because that method clears the flag first.
        isStop = true;
    }

    @Override
    public void setMainControlPanelUpgrade(String printerType, String path, String deviceVersion, byte[] mainControlPanelByte, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // Reports 2 to the callback on the caller's thread without sending anything.
        callback.onUpdateAbnormal(2);
    }

    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    /**
     * This is an inner, non-static thread, so each instance is tied to the setter that created it
     * and updates that setter's lastProgress.
     */
    public class FirmwareUpdateThread extends Thread {

        public final String printerType;

        public final String fileType;

        public final String deviceVersion;

        public final String crc;

        public byte[] fileData;

        public final OutputStream outputStream;

        public final InputStream inputStream;

        public final UpDateDeviceSoftWareCallback callback;

        /**
         * The constructor only stores the arguments. fileData is kept as the array reference
         * passed in, not a copy.
         */
        public FirmwareUpdateThread(String printerType, String fileType, String deviceVersion, byte[] fileData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
            this.printerType = printerType;
            this.fileType = fileType;
            this.deviceVersion = deviceVersion;
            this.fileData = fileData;
            this.crc = crc;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();
            // FirmwareUpdatePrinterInfoSetter.this passes the enclosing setter, so the upgrade
            // runs against its state.
            runFirmwareUpdate(FirmwareUpdatePrinterInfoSetter.this, printerType, fileType, deviceVersion, fileData, crc, outputStream, inputStream, callback);
        }
    }

    public static void runFirmwareUpdate(FirmwareUpdatePrinterInfoSetter setter, String printerType, String fileType, String deviceVersion, byte[] fileData, String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        // A static bridge from the worker thread to the instance method upgradeFirmware.
        setter.upgradeFirmware(printerType, fileType, deviceVersion, fileData, crc, outputStream, inputStream, callback);
    }

    public final void upgradeFirmware(String printerType, String fileType, String deviceVersion, byte[] fileData, String crc, OutputStream outputStream, InputStream inputStream, final UpDateDeviceSoftWareCallback callback) {
        // Cleared first so a cancel left over from an earlier run does not stop this one
        // immediately.
        isStop = false;
        // Missing file data ends the upgrade with 4 before anything is written to the printer.
        if (fileData == null) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            callback.onUpdateAbnormal(4);
            return;
        }
        byte[] updateFirmwareInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, printerType);
        // A null instruction from DataGenerator for this printer type also ends with 4, again
        // before any I/O.
        if (updateFirmwareInstruction == null) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            callback.onUpdateAbnormal(4);
            return;
        }
        handshakeAndUpgrade(crc, outputStream, inputStream, callback, fileData, updateFirmwareInstruction);
    }

    public final void handshakeAndUpgrade(String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] fileData, byte[] updateFirmwareInstruction) {
        // This cancel checkpoint comes before the handshake instruction is written. No callback is
        // made in this case.
        if (isStop){
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
        byte[] instructionSend = DataSend.updateDeviceSoftwareVersionInstructionSend(updateFirmwareInstruction, outputStream, inputStream);
        // The reply is matched against the check frames in order. Check 0 continues to the data
        // transfer; check 1 or the generic error response gives 5; any other reply is treated as a
        // timeout and gives 6.
        if(DataCheck.isContainData(instructionSend, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            sendFirmwareData(crc, outputStream, inputStream, callback, fileData);
        } else if(DataCheck.isContainData(instructionSend, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            callback.onUpdateAbnormal(5);
        } else if(DataCheck.isContainData(instructionSend, ProtocolConstants.ERROR_RESPONSE)) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            callback.onUpdateAbnormal(5);
        } else {
            LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-打印机通讯超时");
            PrinterStatusFlag.getInstance().setEnabled(true);
            callback.onUpdateAbnormal(6);
        }
    }

    public final void sendFirmwareData(String crc, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] fileData) {
        // The total file size is used both for building data packets and as the denominator in
        // parseUpgradeProgress.
        int length = fileData.length;
        boolean netAvailable = false;
        int available = 0;
        String generateFileCrc = DataGenerator.generateCyclicRedundancyCheckValue(fileData);
        // The caller's CRC string must match the CRC computed from fileData, ignoring letter case.
        // On a mismatch, 4 is reported and no firmware bytes are sent.
        if(!crc.equalsIgnoreCase(generateFileCrc)) {
            LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-本地检测crc校验失败是否心跳：" + PrinterStatusFlag.getInstance().getEnabled());
            callback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
        try {
            // A fallback 20-byte buffer, replaced below by one sized to the number of bytes
            // available.
            byte[] dataInitializeFirst = new byte[20];
            // wait up to 100 * 50 ms for the printer to request the crc
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    netAvailable = true;
                    available = inputStream.available();
                    break;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // If the printer sends nothing within the wait, control falls to the outer else
            // branch, which reports 6.
            if (netAvailable) {
                if (available > 0) {
                    dataInitializeFirst = new byte[available];
                }
                // Reads once into a buffer sized to available(), so only the bytes already
                // buffered are taken.
                inputStream.read(dataInitializeFirst);
                LogFileUtils.i("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(dataInitializeFirst));
                // The printer must open the exchange by requesting the CRC; any other first frame
                // gives 6.
                boolean isCrcSuccess = DataCheck.isContainData(dataInitializeFirst, DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_REQUEST));
                if (isCrcSuccess) {
                    // The stream is cleared before and after writing the CRC instruction, so
                    // leftover bytes are not mistaken for the printer's answer.
                    DataSend.clearStream(inputStream, dataInitializeFirst);
                    byte[] crcInstructionSend = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
                    outputStream.write(crcInstructionSend);
                    DataSend.clearStream(inputStream, dataInitializeFirst);
                    netAvailable = false;
                    // The same 100 × 50 ms wait as above, now for the printer's reply to the CRC.
                    for (int i = 0; i < 100; i++) {
                        if (inputStream.available() > 0) {
                            netAvailable = true;
                            available = inputStream.available();
                            break;
                        }
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (netAvailable) {
                        // The length of this first reply fixes the buffer size for later replies.
                        // In the state-0 path, each reply is read until that many bytes arrive.
                        byte[] dataInitialize = dataInitializeFirst;
                        if (available > 0) {
                            dataInitialize = new byte[available];
                        }
                        inputStream.read(dataInitialize);
                        LogFileUtils.i("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(dataInitialize));
                        // 1: finished, 2: cancelled, 3: communication error, 4: firmware check failed
                        int n = 0;
                        while (true) {
                            if(isStop){
                                n = 2;
                                break;
                            }
                            // Each pass decides from the latest printer frame. 0 means send the
                            // next packet, 1 means the file is fully counted and the final packet
                            // goes out, and -1 (a malformed frame) ends with 3.
                            int state = parseUpgradeProgress(dataInitialize, length, callback);
                            if (state==0){
                                // The packet is built from the printer's latest frame in mode 0,
                                // together with the file and its length, so its content depends on
                                // what the printer just sent.
                                List<Byte> dataBytes = DataGenerator.generateSendInstructionWithCrc(dataInitialize,0,fileData,length);
                                // Copies the Byte list into a plain array for the write.
                                byte[] datas = new byte[dataBytes.size()];
                                for(int loop = 0; loop < datas.length; loop++) {
                                    datas[loop] = dataBytes.get(loop);
                                }
                                DataSend.clearStream(inputStream, dataInitialize);
                                outputStream.write(datas);
                                LogFileUtils.i("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-发送数据:" + ByteUtil.toHexLog(datas));
                                boolean isAccess = false;
                                for (int i = 0; i < 100; i++) {
                                    if (inputStream.available() > 0) {
                                        isAccess = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isAccess) {
                                    int got = 0;
                                    // Keeps reading until the buffer is full. End of stream stops
                                    // the loop early, and a short frame ends with 3, since
                                    // parseUpgradeProgress needs a complete frame.
                                    while (got < dataInitialize.length) {
                                        int r = inputStream.read(dataInitialize, got, dataInitialize.length - got);
                                        if (r < 0) {
                                            break;
                                        }
                                        got += r;
                                    }
                                    if (got < dataInitialize.length) {
                                        n = 3;
                                        break;
                                    }
                                } else {
                                    n = 3;
                                    break;
                                }
                            }else if (state == 1){
                                // Mode 1 builds the last packet; after it, the printer's reply is
                                // checked for a completion or failure frame.
                                List<Byte> dataBytes = DataGenerator.generateSendInstructionWithCrc(dataInitialize,1,fileData,length);
                                byte[] datas = new byte[dataBytes.size()];
                                for(int loop = 0; loop < datas.length; loop++) {
                                    datas[loop] = dataBytes.get(loop);
                                }
                                DataSend.clearStream(inputStream, dataInitialize);
                                outputStream.write(datas);
                                boolean isAccess = false;
                                for (int i = 0; i < 100; i++) {
                                    if (inputStream.available() > 0) {
                                        isAccess = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isAccess) {
                                    // This is a single read into the existing buffer, and the
                                    // frames below are found with isContainData rather than at
                                    // fixed positions.
                                    inputStream.read(dataInitialize);
                                    LogFileUtils.i("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(dataInitialize));
                                    // On completion, UPGRADE_COMPLETE_REPLY is written back before
                                    // ending with 1, and a failure frame ends with 4. Any other
                                    // reply loops back and is parsed as a progress frame.
                                    if (DataCheck.isContainData(dataInitialize, DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.UPGRADE_COMPLETE))) {
                                        DataSend.clearStream(inputStream, dataInitialize);
                                        outputStream.write(DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.UPGRADE_COMPLETE_REPLY));
                                        n = 1;
                                        break;
                                    } else if (DataCheck.isContainData(dataInitialize, DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.UPGRADE_FAILED))) {
                                        n = 4;
                                        break;
                                    }
                                } else {
                                    n = 3;
                                    break;
                                }
                            } else {
                                n = 3;
                                break;
                            }
                        }
                        // Maps the loop result to the callback: 1 reports success, 2 stops
                        // silently, 3 reports 6, and the default case, reached only by 4, reports
                        // 4.
                        switch (n) {
                            case 1:
                                PrinterStatusFlag.getInstance().setEnabled(true);
                                callback.onUpgradeSuccess();
                                break;
                            case 2:
                                PrinterStatusFlag.getInstance().setEnabled(true);
                                break;
                            case 3:
                                LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯异常是否心跳：" + PrinterStatusFlag.getInstance().getEnabled());
                                callback.onUpdateAbnormal(6);
                                PrinterStatusFlag.getInstance().setEnabled(true);
                                break;
                            default:
                                LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-固件校验失败是否心跳：" + PrinterStatusFlag.getInstance().getEnabled());
                                callback.onUpdateAbnormal(4);
                                PrinterStatusFlag.getInstance().setEnabled(true);
                                break;
                        }
                    } else {
                        LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机数据是否心跳：" + PrinterStatusFlag.getInstance().getEnabled());
                        PrinterStatusFlag.getInstance().setEnabled(true);
                        callback.onUpdateAbnormal(6);
                    }
                } else {
                    LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-打印机crc校验失败是否心跳：" + PrinterStatusFlag.getInstance().getEnabled());
                    callback.onUpdateAbnormal(6);
                    PrinterStatusFlag.getInstance().setEnabled(true);
                }
            } else {
                LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机超时退出数据是否心跳：" + PrinterStatusFlag.getInstance().getEnabled());
                PrinterStatusFlag.getInstance().setEnabled(true);
                callback.onUpdateAbnormal(6);
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogFileUtils.e("B21PrinterInfoSetter", "SDK-功能测试-升级测试-发送升级数据通讯-异常退出是否心跳：" + PrinterStatusFlag.getInstance().getEnabled());
            PrinterStatusFlag.getInstance().setEnabled(true);
            callback.onUpdateAbnormal(6);
        }
    }

    /**
     * 0:继续发送数据
     * 1:升级数据发送完毕
     * -1:升级数据发送异常
     */
    public final int parseUpgradeProgress(byte[] data, int fileLength , UpDateDeviceSoftWareCallback callback){
        // Data shorter than 13 bytes returns -1, because indices 0 to 12 are read.
        if (data == null || data.length < 13) {
            return -1;
        }
        // Bytes 2 to 6 are copied out because the frame's CRC in bytes 7 to 10 is compared against
        // a CRC computed over exactly those five bytes.
        byte[] CRC32_3 = new byte[5];
        CRC32_3[0] = data[2];
        CRC32_3[1] = data[3];
        CRC32_3[2] = data[4];
        CRC32_3[3] = data[5];
        CRC32_3[4] = data[6];

        // Only the first four bytes of the generated CRC are compared, against frame bytes 7 to
        // 10.
        byte[] crcData = DataGenerator.generateCyclicRedundancyCheckInstruction(CRC32_3);

        // A valid frame starts with 0x55 0x55 0x9A and has 0xAA 0xAA at bytes 11 and 12; any
        // mismatch returns -1.
        if (data[0] != (byte)0x55 || data[1] != (byte)0x55 || data[2] != (byte)0x9A
                || data[11] != (byte)0xAA || data[12] != (byte)0xAA
                || data[7] != crcData[0] || data[8] != crcData[1]
                || data[9] != crcData[2] || data[10] != crcData[3]){
            return -1;
        }else {
            // Bytes 3 and 4 form a big-endian count, which is multiplied by 200 and compared to
            // the file length. Example: 0x01 0x02 gives 258, so totalSendLen is 51600. For a
            // 100000-byte file, progress is 0.516, "51" is reported, and 0 is returned because
            // 51600 < 100000.
            int sendLen = ByteUtil.byte2int(data[3])*256 + ByteUtil.byte2int(data[4]);
            int totalSendLen = 200 * sendLen;
            double progress = totalSendLen / (fileLength * 1d);
            DecimalFormat df = new DecimalFormat("#.00");
            df.format(progress);
            // Casting truncates rather than rounds, so a progress of 0.999 reports 99.
            int nowProgress = (int) (progress*100);
            if(lastProgress != nowProgress){
                lastProgress = nowProgress;
                callback.onUpgradeProgress(String.valueOf(nowProgress));
            }

            // Reaching or passing the file length returns 1, which triggers the final packet. On
            // this last frame the percentage can exceed 100.
            if(totalSendLen >= fileLength){
                return 1;
            }else {
                return 0;
            }
        }
    }
}
