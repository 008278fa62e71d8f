/*
 * Sends printer setting commands through DataSend after range checks, and runs a firmware upgrade
 * on a background thread. Each setter returns -3 without writing anything when a value is out of
 * range or the setting is not offered for this model level; otherwise it returns whatever DataSend
 * returns. An upgrade flows from setUpdateFirmwareRequest to FirmwareUpdateThread.run, then
 * beginUpdate, handleUpdateResponse and transferFirmware. transferFirmware loops on
 * checkPacketRequest to answer each packet request from the printer. Progress and the final
 * outcome reach the caller only through GlobalCallback.sdkCallback, and the return paths of the
 * upgrade set EnabledFlag back to enabled. cancelUpdateFirmwareRequest works through the shared
 * isStop flag and takes effect only after beginUpdate has cleared it.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnFirmwareUpgrade;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class B32PrinterInfoSetter implements PrinterInfoSetter {

    /**
     * 固件升级开关
     */
    private static boolean isStop = false;

    /**
     * 升级进度
     */
    private int progress;

    /**
     * Model level from the constructor. Level 0 refuses both voice setters, and levels below 2
     * limit the label types that setLabelType accepts.
     */
    private int modelHierarchy;


    public B32PrinterInfoSetter(int level) {
        modelHierarchy = level;
    }


    @Override
    public int setPrinterDensity(String model, int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Density must be 1 to 15 inclusive. For example, 0 or 16 returns -3 and no command is
        // written.
        if (level > 15 || level < 1)
            return -3;
        return DataSend.printerDensitySetterInstructionSend(level, outputStream, inputStream);
    }

    @Override
    public int setPrinterSpeed(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Speed cannot be set on this model, so the result is -3 for any level.
        return -3;
    }

    @Override
    public int setLabelType(int type, String model, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // At level 0 or 1, only types 1, 2, 3 and 5 pass: 4 is refused explicitly, and 0 or 6 fall
        // outside 1..5. At level 2 or above, any type is sent unchecked.
        if (modelHierarchy < 2){
            if (type == 4){
                return -3;
            }
            if (type > 5) {
                return -3;
            }
            if (type < 1) {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(type, outputStream, inputStream);
    }

    @Override
    public int setPositioningCalibration(int type, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No range check here; the type goes straight to DataSend.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(type, outputStream, inputStream);
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Shutdown time must be 1 to 4 inclusive; any other value returns -3.
        if (time > 4 || time < 1)
            return -3;
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, outputStream, inputStream);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream);
    }

    @Override
    public int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Unlike the other setters, this one passes the callback on to DataSend.
        return DataSend.setPrintMode(mode, outputStream, inputStream, callback);
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLanguageSetterInstructionSend(language, outputStream, inputStream);
    }

    @Override
    public void setUpdateFirmwareRequest(String deviceSoftwareVersion, String softwareVersion, String deviceModelID, byte[] softwareData, String macAddress, OutputStream outputStream, InputStream inputStream, GlobalCallback callback) {
        // Reset to 0 so that a run's first nonzero percentage always triggers a progress callback.
        progress = 0;
        // Returns at once, and the caller learns the result only through the callback. Of the
        // version data, only deviceSoftwareVersion goes to the thread.
        new FirmwareUpdateThread(deviceSoftwareVersion, softwareData, macAddress, outputStream, inputStream, callback).start();
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // The thread sees this on its next check. It then ends with EnabledFlag re-enabled and no
        // outcome callback.
        isStop = true;
    }

    @Override
    public int setVolumeLevel(int level, OutputStream outputStream, InputStream inputStream) {
        // Volume cannot be set on this model; always -3.
        return -3;
    }

    @Override
    public int setAntiLevel(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Always -3 on this model.
        return -3;
    }

    @Override
    public int setDeviceVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        // Level 0 returns -3; any other level sends the command.
        return modelHierarchy == 0
                ? -3
                : DataSend.setDeviceVoiceSend(voice, outputStream, inputStream);
    }

    @Override
    public int setBluetoothVoice(int voice, OutputStream outputStream, InputStream inputStream) {
        // Same level-0 rule as setDeviceVoice.
        return modelHierarchy == 0
                ? -3
                : DataSend.setBluetoothVoiceSend(voice, outputStream, inputStream);
    }

    /**
     * 升级线程
     */
    private class FirmwareUpdateThread extends Thread {
        /**
         * 固件版本
         */
        private final String version;
        /**
         * 固件数据
         */
        private byte[] firmware;

        /**
         * 当前打印机的设备标识
         */
        private final String address;

        /**
         * 向打印机发送数据
         */
        private final OutputStream outputStream;

        /**
         * 接收返回消息
         */
        private final InputStream inputStream;

        /**
         * 监听回调接口
         */
        private final GlobalCallback callback;

        /**
         * 构造器
         *
         * @param version      固件版本
         * @param firmware     固件数据
         * @param address      当前打印机的设备标识
         * @param outputStream 向打印机发送数据
         * @param inputStream  接收返回消息
         * @param callback     监听回调接口
         */
        FirmwareUpdateThread(String version, byte[] firmware, String address, OutputStream outputStream, InputStream inputStream, GlobalCallback callback) {
            this.version = version;
            this.firmware = firmware;
            this.address = address;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The thread was made without a Runnable, so Thread.run does nothing; the work is
            // beginUpdate below.
            super.run();

            beginUpdate(version, firmware, address, outputStream, inputStream, callback);
        }
    }

    /**
     * 升级操作
     *
     * @param version      固件版本
     * @param firmware     固件数据
     * @param address      当前打印机的设备标识
     * @param outputStream 向打印机发送数据
     * @param inputStream  接收返回消息
     * @param callback     监听回调接口
     */
    private void beginUpdate(String version, byte[] firmware, String address, OutputStream outputStream, InputStream inputStream, GlobalCallback callback) {
        // Clears the shared flag for this run, which discards any cancel issued before this point.
        isStop = false;

        // Builds the upgrade request from the firmware version string.
        byte[] updateFirmwareInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, version);

        handleUpdateResponse(address, outputStream, inputStream, callback, firmware, updateFirmwareInstruction
        );
    }

    /**
     * 发送升级请求并处理应答
     *
     * @param address           当前打印机的设备标识
     * @param outputStream      向打印机发送数据
     * @param inputStream       接收返回消息
     * @param callback          监听回调接口
     * @param firmware          固件数据
     * @param postCheckInstruct 升级请求指令
     */
    private void handleUpdateResponse(String address, OutputStream outputStream, InputStream inputStream, GlobalCallback callback, byte[] firmware, byte[] postCheckInstruct) {
        // A cancel that lands between beginUpdate and here stops before anything is sent, with no
        // callback.
        if (isStop) {
            EnabledFlag.getInstance().setEnabled(true);
            return;
        }

        // Writes the request and returns the printer's reply bytes, which are matched below by
        // containment.
        byte[] bQueryResult = DataSend.updateDeviceSoftwareVersionInstructionSend(postCheckInstruct, outputStream, inputStream);

        // Reference replies meaning the printer accepts (0) or refuses (1) the upgrade.
        byte[] bUpdateYES = DataGenerator.generateUpdateFirmwareInstructionCheck(0, false);
        byte[] bUpdateNO = DataGenerator.generateUpdateFirmwareInstructionCheck(1, false);

        // Acceptance starts the transfer. A refusal or a busy reply gives outcome 5, and any other
        // reply gives 6. Each non-transfer branch re-enables EnabledFlag before the callback.
        if (DataCheck.isContainData(bQueryResult, bUpdateYES)) {
            transferFirmware(address, outputStream, inputStream, callback, firmware);
        } else if (DataCheck.isContainData(bQueryResult, bUpdateNO)) {
            EnabledFlag.getInstance().setEnabled(true);
            callback.sdkCallback(new OnFirmwareUpgrade(5));
        } else if (DataCheck.isContainDataBusy(bQueryResult)) {
            EnabledFlag.getInstance().setEnabled(true);
            callback.sdkCallback(new OnFirmwareUpgrade(5));
        } else {
            //其他异常，不可以开启升级
            EnabledFlag.getInstance().setEnabled(true);
            callback.sdkCallback(new OnFirmwareUpgrade(6));
        }
    }

    /**
     * 传输固件
     *
     * @param address      当前打印机的设备标识
     * @param outputStream 向打印机发送数据
     * @param inputStream  接收返回消息
     * @param callback     监听回调接口
     * @param firmware     固件数据
     */
    private void transferFirmware(String address, OutputStream outputStream, InputStream inputStream, GlobalCallback callback, byte[] firmware) {
        // The firmware length is the end point for both the progress percentage and the
        // last-packet decision.
        int firmwareLength = firmware.length;
        try {
            // A 20-byte default, replaced by a buffer of exactly the available size once data
            // arrives.
            byte[] responseDataTwo = new byte[20];
            int delay = 0;
            boolean isReceived_2 = false;
            int length_2 = 0;
            // Polls up to 100 times with 50 ms sleeps, about 5 seconds, before giving up. An
            // interrupt is printed and still counts as one poll.
            while (delay < 100) {
                if (inputStream.available() > 0) {
                    isReceived_2 = true;
                    // Sized by the bytes present at first arrival; anything that arrives later is
                    // not part of this read.
                    length_2 = inputStream.available();
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    delay++;
                }
            }
            // Nothing arrived within the window, so outcome 6 is reported at the final else.
            if (isReceived_2) {
                if (length_2 > 0) {
                    responseDataTwo = new byte[length_2];
                }
                // readResponse zero-fills whatever a short read leaves, so old bytes cannot match
                // the marker check.
                readResponse(inputStream, responseDataTwo);
                PrintLog.logDebug("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-read打印机数据:" + ByteUtil.toHexLog(responseDataTwo));
                // The printer must first send the crcStart marker; any other first message ends
                // with outcome 6.
                if (DataCheck.isContainData(responseDataTwo, DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.crcStart))) {
                    DataSend.clearStream(inputStream, responseDataTwo);
                    // Answers the start marker with an instruction built from the device address.
                    byte[] crcSendInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(address);
                    outputStream.write(crcSendInstruction);
                    PrintLog.logDebug("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-write打印机数据:" + ByteUtil.toHexLog(crcSendInstruction));

                    // Discards leftover input so that the next wait only sees the printer's first
                    // packet request.
                    DataSend.clearStream(inputStream, responseDataTwo);
                    int length_b32 = 0;
                    boolean isReceived_b32 = false;
                    int count_b32 = 0;

                    // Same 5-second poll, this time waiting for the first packet request.
                    while (count_b32 < 100) {
                        if (inputStream.available() > 0) {
                            isReceived_b32 = true;
                            length_b32 = inputStream.available();
                            break;
                        } else {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            count_b32++;
                        }
                    }
                    // The buffer is sized once here and then reused for every later reply, which
                    // must fit in this length.
                    if (isReceived_b32) {
                        if (length_b32 > 0) {
                            responseDataTwo = new byte[length_b32];
                        }
                        // 读取response数据
                        readResponse(inputStream, responseDataTwo);
                        PrintLog.logDebug("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-read打印机数据:" + ByteUtil.toHexLog(responseDataTwo));

                        // Loop status: 0 continue, 1 finished, 2 cancelled, 3 no reply or bad
                        // request, 4 the printer asked for a retry.
                        int crcStatus = 0;

                        // Each pass answers the request held in the buffer, then reads the
                        // printer's next message into the same buffer.
                        while (true) {
                            // Cancel is only seen here, between packets, so a packet already
                            // written is not interrupted.
                            if (isStop) {
                                crcStatus = 2;
                                break;
                            }
                            // Validates the request, reports progress and tells whether this is
                            // the last packet.
                            int packetResult = checkPacketRequest(responseDataTwo, firmwareLength, callback);
                            if (packetResult == 1) {
                                // 已到固件末尾，发送最后一包
                                List<Byte> crcEndList = DataGenerator.generateSendInstructionWithCrc(responseDataTwo, 1, firmware, firmwareLength);
                                byte[] crcEndArray = new byte[crcEndList.size()];
                                for (int in = 0; in < crcEndArray.length; in++) {
                                    crcEndArray[in] = crcEndList.get(in);
                                }
                                DataSend.clearStream(inputStream, responseDataTwo);
                                outputStream.write(crcEndArray);
                                PrintLog.logDebug("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-write打印机数据:" + ByteUtil.toHexLog(crcEndArray));

                                boolean isReceived_b32_2 = false;
                                int count_b32_2 = 0;

                                // Waits up to about 5 seconds for the printer's answer to the
                                // final packet.
                                while (count_b32_2 < 100) {
                                    if (inputStream.available() > 0) {
                                        isReceived_b32_2 = true;
                                        break;
                                    } else {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        count_b32_2++;
                                    }
                                }
                                if (isReceived_b32_2) {
                                    readResponse(inputStream, responseDataTwo);
                                    PrintLog.logDebug("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-read打印机数据:" + ByteUtil.toHexLog(responseDataTwo));

                                    // crcEnd is acknowledged and ends with success. crcRetry ends
                                    // with status 4. Any other reply leaves status 0, so the next
                                    // pass treats that reply as a new packet request.
                                    if (DataCheck.isContainData(responseDataTwo, DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.crcEnd))) {
                                        DataSend.clearStream(inputStream, responseDataTwo);
                                        byte[] crcEndAck = DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.crcEndAck);
                                        outputStream.write(crcEndAck);
                                        PrintLog.logDebug("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级完成-write打印机数据:" + ByteUtil.toHexLog(crcEndAck));
                                        crcStatus = 1;
                                    } else if (DataCheck.isContainData(responseDataTwo, DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.crcRetry))) {
                                        crcStatus = 4;
                                    }
                                } else {
                                    // No answer to the final packet counts as failure.
                                    crcStatus = 3;
                                }
                            } else if (packetResult == 0) {
                                // Flag 0 marks an ordinary packet.
                                List<Byte> crcEndList = DataGenerator.generateSendInstructionWithCrc(responseDataTwo, 0, firmware, firmwareLength);
                                byte[] crcEndArray = new byte[crcEndList.size()];
                                for (int in = 0; in < crcEndArray.length; in++) {
                                    crcEndArray[in] = crcEndList.get(in);
                                }
                                DataSend.clearStream(inputStream, responseDataTwo);
                                outputStream.write(crcEndArray);
                                PrintLog.logDebug("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-write打印机数据:" + ByteUtil.toHexLog(crcEndArray));
                                boolean isReceived_b32_3 = false;
                                int count_b32_3 = 0;

                                while (count_b32_3 < 100) {
                                    if (inputStream.available() > 0) {
                                        isReceived_b32_3 = true;
                                        break;
                                    } else {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        count_b32_3++;
                                    }
                                }
                                // The reply read here becomes the request checked on the next
                                // pass.
                                if (isReceived_b32_3) {
                                    readResponse(inputStream, responseDataTwo);
                                    PrintLog.logDebug("B32PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-read打印机数据:" + ByteUtil.toHexLog(responseDataTwo));
                                } else {
                                    crcStatus = 3;
                                }
                            } else {
                                // The request failed validation, for example a buffer under 13
                                // bytes or a check code mismatch.
                                crcStatus = 3;
                            }
                            // Status 2 has already left the loop, and status 0 keeps going.
                            if (crcStatus == 1 || crcStatus == 3 || crcStatus == 4) {
                                break;
                            }
                        }
                        // Outcome mapping: status 1 reports 8, status 2 reports nothing, status 4
                        // reports 4, and status 3 reports 6.
                        if (crcStatus == 1) {
                            EnabledFlag.getInstance().setEnabled(true);
                            callback.sdkCallback(new OnFirmwareUpgrade(8));
                            return;
                        }
                        if (crcStatus == 2) {
                            EnabledFlag.getInstance().setEnabled(true);
                            return;
                        }
                        if (crcStatus != 3) {
                            callback.sdkCallback(new OnFirmwareUpgrade(4));
                            EnabledFlag.getInstance().setEnabled(true);
                            return;
                        } else {
                            callback.sdkCallback(new OnFirmwareUpgrade(6));
                            EnabledFlag.getInstance().setEnabled(true);
                            return;
                        }
                    } else {
                        // No first packet request arrived within 5 seconds.
                        EnabledFlag.getInstance().setEnabled(true);
                        callback.sdkCallback(new OnFirmwareUpgrade(6));
                        return;
                    }
                } else {
                    // Unlike most failure branches, this one calls back before re-enabling
                    // EnabledFlag.
                    callback.sdkCallback(new OnFirmwareUpgrade(6));
                    EnabledFlag.getInstance().setEnabled(true);
                }
            } else {
                EnabledFlag.getInstance().setEnabled(true);
                callback.sdkCallback(new OnFirmwareUpgrade(6));
            }
        } catch (IOException e) {
            // Any IOException from available, read or write ends the upgrade with outcome 6.
            e.printStackTrace();
            EnabledFlag.getInstance().setEnabled(true);
            callback.sdkCallback(new OnFirmwareUpgrade(6));
        }
    }

    /**
     * 校验打印机请求的数据包并回调升级进度
     *
     * @param responseDataTwo 打印机返回的数据
     * @param firmwareLength  固件长度
     * @param callback        监听回调接口
     * @return 0：继续发送，1：已到固件末尾，-1：校验失败
     */
    private int checkPacketRequest(byte[] responseDataTwo, int firmwareLength, GlobalCallback callback) {
        // Bytes 3 and 4 form a count, high byte first, that is multiplied by this ratio to give
        // the firmware byte position. For example, values 1 and 44 give 300, and 300 × 200 =
        // 60000.
        final int zoomRatio = 200;
        int framePagCode = 5;
        // The checks below read up to index 12, so at least 13 bytes are needed.
        if (responseDataTwo.length < 13) {
            return -1;
        }
        // The check code covers bytes 2 to 6, and the printer's copy of it sits in bytes 7 to 10.
        byte[] subData = new byte[framePagCode];
        for (int j = 0; j < framePagCode; j++) {
            subData[j] = responseDataTwo[j + 2];
        }
        byte[] checkCode = DataGenerator.generateCyclicRedundancyCheckInstruction(subData);
        // The request is accepted only with 85, 85 at bytes 0–1, -102 at byte 2, -86 at bytes
        // 11–12, and bytes 7–10 equal to the check code of bytes 2–6. A buffer shorter than 13
        // bytes is rejected.
        if (responseDataTwo[0] == 85 && responseDataTwo[1] == 85 && responseDataTwo[2] == -102 && responseDataTwo[11] == -86 && responseDataTwo[12] == -86 && responseDataTwo[7] == checkCode[0] && responseDataTwo[8] == checkCode[1] && responseDataTwo[9] == checkCode[2] && responseDataTwo[10] == checkCode[3]) {
            // Continuing the example, 60000 over a 120000-byte firmware gives 0.5. The result is 0
            // (more to send), and progress is 50.
            int pageTotal = (ByteUtil.byte2int(responseDataTwo[3]) * 256 + ByteUtil.byte2int(responseDataTwo[4])) * zoomRatio;
            double percentage = (double) pageTotal / firmwareLength;
            DecimalFormat formatter = new DecimalFormat("#.00");
            String str = formatter.format(percentage);
            // Truncated to a whole percent. It can exceed 100 when the position passes the end,
            // for example 120000 / 119000 gives 100.
            int pacCode = (int) (percentage * 100);
            // Repeated requests for the same position produce no extra callbacks.
            if (progress != pacCode) {
                progress = pacCode;
                callback.sdkCallback(new OnFirmwareUpgrade(0, pacCode));
            }
            // Strictly below the length means more packets follow; at or past it, for example 600
            // × 200 = 120000 for a 120000-byte firmware, this is the last packet.
            if (pageTotal < firmwareLength) {
                return 0;
            }
            return 1;
        }
        return -1;
    }

    /**
     * Makes a single read into the buffer and zeroes the rest of the buffer after the bytes read.
     * At end of stream the read returns -1, so Math.max turns that into 0 and the whole buffer is
     * zeroed.
     */
    private static int readResponse(InputStream inputStream, byte[] buffer) throws IOException {
        int count = inputStream.read(buffer);
        Arrays.fill(buffer, Math.max(count, 0), buffer.length, (byte) 0);
        return count;
    }

    @Override
    public int setLabelMaterial(int index, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The index is sent without a range check.
        return DataSend.setLabelMaterial(index, outputStream, inputStream);
    }
}
