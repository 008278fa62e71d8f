/*
 * Configures a label printer and upgrades its firmware over a pair of streams. The setting methods
 * either reject an argument with -3 before any I/O or pass it to a DataSend call and return that
 * call's result; setPrintMode instead answers on its own. Firmware upgrade runs on an UpdateThread
 * that calls updateFirmware, which picks a CRC path (version 2.0 or higher: handshakeAndUpdate
 * then sendFirmwareWithCrc) or an XOR path (handshakeForUpdate then sendFirmwareFrames). Both
 * paths repeat one pattern: write a frame, poll for input, read into a reused reply buffer, and
 * let checkCrcProgressFrame or checkProgressFrame choose the next data frame, the end frame or
 * failure. Upgrade results reach the caller only through the UpDateDeviceSoftWareCallback, and the
 * CRC path turns PrinterStatusFlag off for the upgrade and back on in its exit branches.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.List;

/**
 * The class keeps two pieces of mutable state between calls. The first is the static
 * isCancelUpdate flag, which every instance and thread shares. The second is upgradePressForInti,
 * the last progress percentage this instance reported. cancelUpdateFirmwareRequest writes the flag
 * from the caller's thread, and the upgrade loops read it from the UpdateThread.
 */
public class B3sPrinterInfoSetter implements PrinterInfoSetter {

    /*是否取消升级*/
    public static boolean isCancelUpdate = false;

    /*升级进度，防止回调多次相同进度*/
    public int upgradePressForInti;

    /**
     * 设置浓度
     *
     * @param printProcessingParam
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int setPrinterDensity(String printProcessingParam, int concentrationValue, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Accepts density levels 1 to 5 inclusive; for example 0 or 6 returns -3 before anything
        // is written to the stream.
        if (concentrationValue > 5 || concentrationValue < 1) {
            return -3;
        }
        // Returns DataSend's code unchanged, so the caller sees the transport result rather than
        // one chosen here.
        return DataSend.printerDensitySetterInstructionSend(concentrationValue, outputStream, inputStream, callback, false);
    }

    /**
     * 设置打印速度
     *
     * @param speedLevel
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int setPrinterSpeed(int speedLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Speed cannot be set through this class: every level returns -3 and nothing is written to
        // outputStream.
        return -3;
    }

    /**
     * 设置标签类型
     *
     * @param labelType
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int setLabelType(int labelType, String labelSizew, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Valid label types are 1, 2, 3 and 5; type 4, anything above 5 and anything below 1 each
        // return -3 before any I/O.
        if (labelType == 4) {
            return -3;
        } else if (labelType > 5) {
            return -3;
        } else if (labelType < 1) {
            return -3;
        }
        if (labelType == 5) {               //标签类型为5并且标签宽度小于2.01时，进行拦截
            // Only type 5 parses labelSizew, so for other types the width string is never read.
            // For type 5, a null or non-numeric string makes Double.parseDouble throw instead of
            // returning a code.
            double labelWidth = Double.parseDouble(labelSizew);
            // Example: labelSizew "2.0" parses to 2.0, below 2.01, so -3 is returned; "2.01"
            // passes and the instruction is sent.
            if (labelWidth < 2.01) {
                return -3;
            }
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream, callback, false);
    }

    /**
     * 设置定位校准
     *
     * @param positioningValue             定位值
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int setPositioningCalibration(int positioningValue, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The version comes from the static JCPrinter.printerInfo, so it reflects whatever printer
        // info was last stored there, not anything read from these streams.
        double printerSoftwareVersionNumber = JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
        // Example: version 1.13 returns -3 without sending; 1.14 and above forward
        // positioningValue, which is not range-checked here.
        if (printerSoftwareVersionNumber < 1.14) {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioningValue, outputStream, inputStream, callback, false);
    }

    /**
     * 打印模式
     *
     * @param printModel
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int setPrintMode(int printModel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Mode 1 is reported as success (0) without writing anything to the printer; every other
        // mode returns -3.
        if (printModel == 1) {
            return 0;
        } else {
            return -3;
        }
    }

    /**
     * 设置自动关机时间
     *
     * @param autoShutDownTime             自动关机时间
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int setPrinterAutoShutDownTime(int autoShutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Accepts 1 to 4 inclusive and passes the value to DataSend unchanged.
        if (autoShutDownTime > 4 || autoShutDownTime < 1) {
            return -3;
        } else {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(autoShutDownTime, outputStream, inputStream, callback, false);
        }
    }

    /**
     * 设置打印语言
     *
     * @param printByCpcl                  打印语言 1-2
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int setPrinterLanguage(int printByCpcl, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Accepts only 1 or 2; any other value returns -3 without I/O.
        if (printByCpcl > 2 || printByCpcl < 1) {
            return -3;
        } else {
            return DataSend.printerLanguageSetterInstructionSend(printByCpcl, outputStream, inputStream, callback, false);
        }
    }

    /**
     * 恢复出厂设置
     *
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // There is no argument to validate, so the reset request is always passed to DataSend and
        // its code returned.
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    /**
     * 设置打印机WiFi
     *
     * @param wifiName
     * @param wifiPwd
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPwd, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Wi-Fi setup is refused with -3 and no bytes are written.
        return -3;
    }

    /**
     * 设置标签材质
     *
     * @param labelMaterialType            标签材质类型
     * @param inputStream
     * @param callback
     * @return
     */
    @Override
    public int setLabelMaterial(int labelMaterialType, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Label material cannot be set: -3 for every type, with no I/O.
        return -3;
    }

    /**
     * 打印机升级
     *
     * @param type                         升级类型
     * @param version                      软件版本号
     * @param firmware                     固件数据
     * @param cyclicRedundancyCheckValue   CRC校验值
     * @param outputStream
     * @param inputStream
     * @param upDateDeviceSoftWareCallback 升级回调
     */
    @Override
    public void setUpdateFirmwareRequest(String type, String version, String hardwareVersion, byte[] firmware, String cyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Resetting the last reported progress to 0 gives both frame checks a fresh baseline for
        // each upgrade. Because the baseline is 0, a first reply showing 0% triggers no progress
        // callback.
        upgradePressForInti = 0;
        // The upgrade runs on its own thread, so this method returns at once and every callback
        // for this upgrade arrives on that thread, not the caller's.
        UpdateThread updateThread = new UpdateThread(type, version, hardwareVersion, firmware, cyclicRedundancyCheckValue, outputStream, inputStream, upDateDeviceSoftWareCallback);
        updateThread.start();
    }

    /**
     * 升级线程
     */
    public class UpdateThread extends Thread {

        public final String type;

        public final String version;

        public final String hardwareVersion;

        public byte[] firmware;

        public final String cyclicRedundancyCheckValue;

        public final OutputStream outputStream;

        public final InputStream inputStream;

        public final UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback;

        /**
         * Stores each argument as given. The firmware array is kept by reference, so changes the
         * caller makes to it before the send loop reads it are seen by the upgrade.
         */
        public UpdateThread(String type, String version, String hardwareVersion, byte[] firmware, String cyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
            this.type = type;
            this.version = version;
            this.hardwareVersion = hardwareVersion;
            this.firmware = firmware;
            this.cyclicRedundancyCheckValue = cyclicRedundancyCheckValue;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.upDateDeviceSoftWareCallback = upDateDeviceSoftWareCallback;
        }

        @Override
        public void run() {
            // Thread.run with no Runnable target does nothing, so the real work is the
            // updateFirmware call that follows.
            super.run();
            updateFirmware(type, version, hardwareVersion, firmware, cyclicRedundancyCheckValue, outputStream, inputStream, upDateDeviceSoftWareCallback);
        }
    }

    /**
     * 执行升级
     */
    public void updateFirmware(String type, String version, String hardwareVersion, byte[] firmware, String cyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        //开始升级，把标记置为false
        isCancelUpdate = false;
        // Clearing isCancelUpdate just before this check means a cancel requested before the
        // thread got here is discarded. A null firmware array, or a null instruction from
        // DataGenerator for this type, ends the upgrade with onUpdateAbnormal(4) before anything
        // is sent.
        if (null == firmware) {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            return;
        }
        // The enter-upgrade instruction depends only on type here, and whichever handshake method
        // is chosen below sends it.
        byte[] instruction = DataGenerator.generateUpdateFirmwareInstruction(false, type);
        if (null == instruction) {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            return;
        }
        //软件版本>=2.0的走CRC校验方式升级
        if (Double.parseDouble(version) >= 2.0) {
            // Versions that parse to 2.0 or higher take the CRC path, which needs a non-empty
            // expected CRC string. For example "2.1" with an empty string fails with code 4, while
            // "1.5" takes the XOR path and never reads the CRC string. A version that is not a
            // number throws NumberFormatException on the upgrade thread.
            if (null == cyclicRedundancyCheckValue || cyclicRedundancyCheckValue.isEmpty()) {
                upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
                return;
            }
            //与打印机握手
            handshakeAndUpdate(cyclicRedundancyCheckValue, outputStream, inputStream, upDateDeviceSoftWareCallback, firmware, instruction);
        } else {
            LogFileUtils.e("B3sPrinterInfoSetter", "SDK-功能测试-进入异或校验升级");
            //与打印机握手
            handshakeForUpdate(outputStream, inputStream, upDateDeviceSoftWareCallback, firmware, instruction);
        }
    }

    /**
     * 与打印机握手
     *
     * @param cyclicRedundancyCheckValue    crc校验值
     * @param outputStream                  输出流
     * @param inputStream                   输入流
     * @param upDateDeviceSoftWareCallback  升级监听
     * @param firmware                      固件数据包
     * @param instruction                   发送的进入升级指令
     */
    public void handshakeAndUpdate(String cyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback, byte[] firmware, byte[] instruction) {
        //升级中，关闭状态标记
        PrinterStatusFlag.getInstance().setEnabled(false);

        //读取打印机返回的数据
        byte[] bytes = DataSend.updateDeviceSoftwareVersionInstructionSend(instruction, outputStream, inputStream);

        // A reply containing pattern 0 continues the upgrade with the same reply buffer, pattern 1
        // ends it with code 5, and any other reply ends it with code 6. Both failure branches turn
        // PrinterStatusFlag back on, because it was switched off above.
        if (DataCheck.isContainData(bytes, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            //进入升级
            sendFirmwareWithCrc(cyclicRedundancyCheckValue, outputStream, inputStream, upDateDeviceSoftWareCallback, firmware, bytes);
        } else if (DataCheck.isContainData(bytes, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(5);
            //结束升级，恢复标记
            PrinterStatusFlag.getInstance().setEnabled(true);
        } else {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            //结束升级，恢复标记
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    /**
     * 与打印机握手（异或升级）
     */
    public final void handshakeForUpdate(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback, byte[] firmware, byte[] instruction) {
        // The XOR path checks for cancellation before sending anything and, when cancelled,
        // returns without any callback. Unlike handshakeAndUpdate, it never touches
        // PrinterStatusFlag.
        if (isCancelUpdate) return;
        byte[] bytes = DataSend.updateDeviceSoftwareVersionInstructionSend(instruction, outputStream, inputStream);
        LogFileUtils.e("B3sPrinterInfoSetter", "SDK-功能测试-B3S固件升级测试-接收数据:" + ByteUtil.toHexLog(bytes));
        // Uses the same outcome mapping as the CRC handshake: pattern 0 continues into
        // sendFirmwareFrames with the reply buffer, pattern 1 gives code 5, and any other reply
        // gives code 6.
        if (DataCheck.isContainData(bytes, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            //进入升级
            LogFileUtils.e("B3sPrinterInfoSetter", "SDK-功能测试-B3S固件升级测试-进入允许更新固件");
            sendFirmwareFrames(outputStream, inputStream, upDateDeviceSoftWareCallback, firmware, bytes);
        } else if (DataCheck.isContainData(bytes, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(5);
        } else {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
        }
    }

    /**
     * 发送数据包
     */
    public final void sendFirmwareFrames(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback, byte[] firmware, byte[] bytes) {
        // j records how the frame loop ended. It stays 0 until a break sets it to 1 (success
        // reply), 3 (no reply or invalid frame) or 4 (error reply), and only those three values
        // pick a callback after the loop.
        int j = 0;
        boolean firstReplyArrived = false;
        // k is reused as the counter for every polling loop and for the first copy loop in this
        // method.
        int k;
        // len is the full firmware size, against which checkProgressFrame compares the
        // acknowledged byte count.
        int len = firmware.length;
        try {
            // The handshake reply buffer goes to clearStream here and then serves as the receive
            // buffer for every later read. Since it is never reassigned in this method, its length
            // caps how much of each reply is seen.
            DataSend.clearStream(inputStream, bytes);
        } catch (IOException e) {
            // If clearStream fails, the upgrade ends with code 6 before waiting for any reply.
            e.printStackTrace();
            LogFileUtils.e("B3sPrinterInfoSetter", "SDK-功能测试-B3S固件升级测试-数据异常:");
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            return;
        }
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, for the first reply after the
        // handshake. An interrupt only cuts one sleep short, and an IOException from available()
        // ends the upgrade with code 6.
        for (k = 0; k < 100; k++) {
            try {
                if (inputStream.available() > 0) {
                    firstReplyArrived = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogFileUtils.e("B3sPrinterInfoSetter", "SDK-功能测试-B3S固件升级测试-数据异常:");
                upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                return;
            }
        }

        if (firstReplyArrived) {
            try {
                // read fills bytes from index 0 and may return fewer bytes than its length;
                // elements past the count read keep their earlier contents.
                inputStream.read(bytes);    //接收握手后打印机返回的数据，作为首次进度校验的数据
                LogFileUtils.e("B3sPrinterInfoSetter", "SDK-功能测试-B3S固件升级测试-接收数据:" + ByteUtil.toHexLog(bytes));
                while (true) {
                    // Cancellation is checked once per frame, before the reply is examined. A
                    // cancel during a wait takes effect only after that wait ends, and it returns
                    // with no callback.
                    if (isCancelUpdate) {
                        return;
                    }
                    // i is 0 while more firmware remains, 1 once the acknowledged count has
                    // reached len, and -1 when the reply is not a valid progress frame.
                    int i = checkProgressFrame(bytes, len, upDateDeviceSoftWareCallback);

                    if (i == 0) {
                        // The printer's latest reply is passed with the firmware and len to build
                        // the next data frame, so the reply, not a local offset, drives what is
                        // sent.
                        List<Byte> sendList = DataGenerator.generateSendInstructionWithBbc(bytes, 0, firmware, len);
                        // The List<Byte> is unboxed into a byte array because OutputStream.write
                        // takes byte[].
                        byte[] sendData = new byte[sendList.size()];
                        for (k = 0; k < sendData.length; k++) {
                            sendData[k] = sendList.get(k);
                        }
                        boolean frameReplyArrived = false;
                        DataSend.clearStream(inputStream, bytes);

                        outputStream.write(sendData);
                        LogFileUtils.e("B3sPrinterInfoSetter", "SDK-功能测试-B3S固件升级测试-发送固件数据:" + ByteUtil.toHexLog(sendData));
                        for (k = 0; k < 100; k++) {  //最多延迟5秒 如果还没收到数据则回调异常
                            if (inputStream.available() > 0) {
                                frameReplyArrived = true;
                                break;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // A reply is read back into the same buffer and checked at the top of the
                        // next pass; no reply within the wait sets j to 3.
                        if (frameReplyArrived) {
                            inputStream.read(bytes);
                            LogFileUtils.e("B3sPrinterInfoSetter", "SDK-功能测试-B3S固件升级测试-接收数据:" + ByteUtil.toHexLog(bytes));
                        } else {//延迟后仍没收到数据 认为出现异常
                            j = 3;
                            break;
                        }

                    } else if (i == 1) {
                        //发送结束指令
                        List<Byte> sendList = DataGenerator.generateSendInstructionWithBbc(bytes, 1, firmware, len);
                        byte[] sendData = new byte[sendList.size()];
                        for (int m = 0; m < sendData.length; m++) {
                            sendData[m] = sendList.get(m);
                        }
                        boolean frameReplyArrived = false;
                        // The end frame uses the same clear, write and poll sequence as a data
                        // frame.
                        DataSend.clearStream(inputStream, bytes);
                        outputStream.write(sendData);
                        LogFileUtils.e("B3sPrinterInfoSetter", "SDK-功能测试-B3S固件升级测试-发送数据完成指令:" + ByteUtil.toHexLog(sendData));
                        for (k = 0; k < 100; k++) {  //最多延迟5秒 如果还没收到数据则回调异常
                            if (inputStream.available() > 0) {
                                frameReplyArrived = true;
                                break;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (frameReplyArrived) {
                            inputStream.read(bytes);    //读取打印机返回数据
                            LogFileUtils.e("B3sPrinterInfoSetter", "SDK-功能测试-B3S固件升级测试-数据完成返回:" + ByteUtil.toHexLog(bytes));
                            // After the end frame, a reply containing XOR_UPDATE_SUCCESS sets j to
                            // 1, and one containing XOR_UPDATE_ERROR sets j to 4. A reply matching
                            // neither keeps the loop running, so checkProgressFrame examines it on
                            // the next pass.
                            byte[] instructionCheck0 = ProtocolConstants.XOR_UPDATE_SUCCESS;
                            if (DataCheck.isContainData(bytes, instructionCheck0)) {
                                j = 1;
                                break;
                            }
                            byte[] instructionCheckX = ProtocolConstants.XOR_UPDATE_ERROR;
                            if (DataCheck.isContainData(bytes, instructionCheckX)) {
                                j = 4;
                                break;
                            }
                        } else {
                            j = 3;
                            break;
                        }
                    } else {
                        // A reply that is not a valid progress frame (-1) ends the loop as a
                        // failure.
                        j = 3;
                        break;
                    }
                }
                // Mapping: 1 calls onUpgradeSuccess, 4 gives onUpdateAbnormal(4) and 3 gives
                // onUpdateAbnormal(6). A cancelled upgrade returns from inside the loop and
                // reaches none of these.
                if (j == 1) {
                    upDateDeviceSoftWareCallback.onUpgradeSuccess();
                } else if (j == 4) {
                    upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
                } else if (j == 3) {
                    upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                }
            } catch (IOException e) {
                // An IOException from available, read, write or clearStream anywhere in the loop
                // ends the upgrade with code 6.
                e.printStackTrace();
                LogFileUtils.e("B3sPrinterInfoSetter", "SDK-功能测试-B3S固件升级测试-数据异常:");
                upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            }
        } else {
            // No reply at all within about 5 seconds after the handshake also ends with code 6.
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
        }
    }

    /**
     * 主动取消升级
     */
    @Override
    public void cancelUpdateFirmwareRequest() {
        // Only sets the shared static flag, which the running loops see at their next check.
        // updateFirmware clears the flag when an upgrade starts, so the call has effect only after
        // that point.
        isCancelUpdate = true;
    }

    /**
     * 主控板升级，暂不支持，直接回调异常
     *
     * @param type
     * @param version
     * @param hardwareVersion
     * @param firmware
     * @param cyclicRedundancyCheckValue
     * @param outputStream
     * @param inputStream
     * @param upDateDeviceSoftWareCallback
     */
    @Override
    public void setMainControlPanelUpgrade(String type, String version, String hardwareVersion, byte[] firmware, String cyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Reports code 2 at once on the caller's thread; no instruction is written and no thread
        // is started.
        upDateDeviceSoftWareCallback.onUpdateAbnormal(2);
    }

    /**
     * Has nothing to stop, because setMainControlPanelUpgrade starts no work.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    /**
     * 发送数据包并接收校验
     * 进入校验
     */
    public final void sendFirmwareWithCrc(String cyclicRedundancyCheckValue, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback, byte[] firmware, byte[] bytes) {
        // skippedBytes counts non-header bytes across every pass of the frame loop and appears
        // only in log output.
        boolean firstReplyArrived = false;
        int skippedBytes = 0;
        int len = firmware.length;
        //如果数据包的crc校验值和从文件中所获取的crc校验不相等，回调异常
        boolean equalsIgnoreCase = cyclicRedundancyCheckValue.equalsIgnoreCase(DataGenerator.generateCyclicRedundancyCheckValue(firmware));
        // The expected CRC string must match the one DataGenerator computes over the whole
        // firmware, ignoring letter case; for example "ab12" matches "AB12". Otherwise code 4 is
        // reported and the status flag restored before any frame is sent.
        if (!equalsIgnoreCase) {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
        try {
            // After clearStream, waits with the same 100 × 50 ms poll used throughout for the
            // printer's first reply after the handshake; an IOException anywhere in this block is
            // handled by the catch at the end.
            DataSend.clearStream(inputStream, bytes);
            //等待打印机返回数据
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    firstReplyArrived = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (firstReplyArrived) {
                inputStream.read(bytes);
                PrintLog.log("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试CRC-获取打印机数据:" + ByteUtil.toHexLog(bytes));
                // The sequence here is: receive the CRC_UPDATE_READY reply, send the expected CRC
                // in its own instruction, then wait for the first progress frame. Any other first
                // reply ends with code 6.
                byte[] instructionCheck0 = DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_UPDATE_READY);
                //校验打印机返回结果
                if (DataCheck.isContainData(bytes, instructionCheck0)) {
                    //发送校验指令
                    DataSend.clearStream(inputStream, bytes);
                    byte[] crcInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(cyclicRedundancyCheckValue);
                    outputStream.write(crcInstruction);
                    PrintLog.log("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送固件包crc校验值帧指令:" + ByteUtil.toHexLog(crcInstruction));
                    DataSend.clearStream(inputStream, bytes);
                } else {
                    //结束升级
                    upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    return;
                }
                //获取打印机返回结果，做校验处理
                boolean checksumReplyArrived = false;
                for (int i = 0; i < 100; i++) {  //最多延迟5秒 如果还没收到数据则回调异常
                    if (inputStream.available() > 0) {
                        checksumReplyArrived = true;
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // If the CRC instruction gets no reply, the upgrade ends with code 6 and the
                // status flag is restored.
                if (checksumReplyArrived) {
                    inputStream.read(bytes);
                    PrintLog.log("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-接收指令:" + ByteUtil.toHexLog(bytes));
                    // j starts at -1. It leaves the loop only through break i with 1, 3 or 4, or
                    // through the cancel return.
                    int j = -1;
                    // The label i names this frame loop so that the breaks below leave it
                    // directly.
                    i:
                    while (true) {
                        if (isCancelUpdate) {
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            return;
                        }
                        //查找帧头0x55，丢弃其前面的数据
                        boolean headerFound = false;
                        int start = 0;
                        // Every byte before the first 0x55 is dropped so that
                        // checkCrcProgressFrame sees the header at index 0. skippedBytes only counts the
                        // skipped bytes for the log. If no 0x55 is found, bytes is left unchanged
                        // and the check below returns -1.
                        for (int i = 0; i <= bytes.length - 1; i++) {
                            if (bytes[i] == 0x55) {
                                headerFound = true;
                                start = i;
                                break;
                            } else {
                                skippedBytes++;
                                PrintLog.log("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "错误次数：" + skippedBytes + "    bytes:" + ByteUtil.toHexLog(bytes));
                            }
                        }
                        if (headerFound) {
                            try {
                                // The trimmed copy becomes the buffer for the reads that follow.
                                // Example: a 20-byte buffer with 0x55 at index 3 becomes a 17-byte
                                // array that starts at that header.
                                ByteBuffer buffer = ByteBuffer.allocate((bytes.length - start));
                                buffer.put(bytes, start, (bytes.length - start));
                                byte[] array = buffer.array();
                                bytes = array;  //将校验好结果的指令赋值
                                PrintLog.log("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "校验结果：" + start + "    bytes:" + ByteUtil.toHexLog(bytes));
                            } catch (Exception e) {

                            }
                        }
                        // checkCrcProgressFrame reads bytes[2] to bytes[6] on every call, and up
                        // to bytes[12] once the first checks pass, so the buffer must be long
                        // enough for those indices.
                        j = checkCrcProgressFrame(bytes, len, upDateDeviceSoftWareCallback);
                        PrintLog.log("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "校验结果：" + j + "    bytes:" + ByteUtil.toHexLog(bytes));
                        if (j == 0) {
                            // As on the XOR path, the next data frame is generated from the latest
                            // reply, the firmware and len.
                            List<Byte> sendList = DataGenerator.generateSendInstructionWithCrc(bytes, 0, firmware, len);
                            byte[] sendData = new byte[sendList.size()];
                            for (int m = 0; m < sendData.length; m++) {
                                sendData[m] = sendList.get(m);
                            }
                            boolean frameReplyArrived = false;

                            DataSend.clearStream(inputStream, bytes);
                            outputStream.write(sendData);
                            PrintLog.log("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送数据:" + ByteUtil.toHexLog(sendData));
                            for (int i = 0; i < 100; i++) {  //最多延迟5秒 如果还没收到数据则回调异常
                                if (inputStream.available() > 0) {
                                    frameReplyArrived = true;
                                    break;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The reply replaces the buffer contents and is scanned again for the
                            // header at the top of the next pass.
                            if (frameReplyArrived) {
                                inputStream.read(bytes);
                                PrintLog.log("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-接收数据:" + ByteUtil.toHexLog(bytes));
                            } else {
                                j = 3;
                                break i;
                            }

                        } else if (j == 1) {
                            //发送结束指令
                            List<Byte> sendList = DataGenerator.generateSendInstructionWithCrc(bytes, 1, firmware, len);
                            byte[] sendData = new byte[sendList.size()];
                            for (int m = 0; m < sendData.length; m++) {
                                sendData[m] = sendList.get(m);
                            }
                            boolean frameReplyArrived = false;

                            DataSend.clearStream(inputStream, bytes);
                            outputStream.write(sendData);
                            PrintLog.log("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送数据:" + ByteUtil.toHexLog(sendData));
                            for (int i = 0; i < 100; i++) {  //最多延迟5秒 如果还没收到数据则回调异常
                                if (inputStream.available() > 0) {
                                    frameReplyArrived = true;
                                    break;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (frameReplyArrived) {
                                inputStream.read(bytes);    //读取打印机返回数据
                                PrintLog.log("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-接收数据:" + ByteUtil.toHexLog(bytes));
                                //判断打印机是否已接收完成
                                byte[] instructionCheckComplete = DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_UPDATE_COMPLETE);
                                // When the printer reports that it has received everything,
                                // CRC_COMPLETE_CONFIRM is written back first. The success callback
                                // therefore comes only after that confirmation has been sent.
                                if (DataCheck.isContainData(bytes, instructionCheckComplete)) {
                                    DataSend.clearStream(inputStream, bytes);
                                    byte[] instructionCheckY0 = ProtocolConstants.CRC_COMPLETE_CONFIRM;
                                    outputStream.write(DataGenerator.generateCyclicRedundancyCheck(instructionCheckY0));
                                    PrintLog.log("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送确认打印机接收完成数据:" + ByteUtil.toHexLog(DataGenerator.generateCyclicRedundancyCheck(instructionCheckY0)));
                                    j = 1;
                                    break i;
                                } else {
                                    // An error reply sets j to 4. A reply matching neither pattern
                                    // keeps the loop going, where it is scanned for the header and
                                    // checked as a progress frame.
                                    byte[] instructionCheckX = DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_UPDATE_ERROR);
                                    if (DataCheck.isContainData(bytes, instructionCheckX)) {
                                        j = 4;
                                        break i;
                                    }
                                }
                            } else {
                                j = 3;
                                break i;
                            }
                        } else {
                            // An invalid progress frame ends the loop with j set to 3.
                            j = 3;
                            break i;
                        }
                    }
                    // Unlike the XOR path, both 4 and 3 are reported as code 6 here, and every
                    // branch re-enables PrinterStatusFlag.
                    if (j == 1) {
                        upDateDeviceSoftWareCallback.onUpgradeSuccess();
                        //结束升级，更改标记
                        PrinterStatusFlag.getInstance().setEnabled(true);
                    } else if (j == 4) {
                        upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                        //结束升级，更改标记
                        PrinterStatusFlag.getInstance().setEnabled(true);
                    } else if (j == 3) {
                        upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                        //结束升级，更改标记
                        PrinterStatusFlag.getInstance().setEnabled(true);
                    }
                } else {
                    //结束升级
                    upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                    //结束升级，更改标记
                    PrinterStatusFlag.getInstance().setEnabled(true);
                }
            } else {
                //结束升级
                upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                //结束升级，更改标记
                PrinterStatusFlag.getInstance().setEnabled(true);
            }
        } catch (IOException e) {
            // An IOException from any stream call in this method ends with code 6 and re-enables
            // the status flag.
            e.printStackTrace();
            //结束升级
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            //结束升级，更改标记
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    /**
     * Validates an XOR progress frame: 0x55 0x55 0x9A at indices 0-2, 0xAA 0xAA at 8-9, and
     * bytes[7] equal to the XOR of indices 2 to 6. Bytes 3 and 4 form a big-endian count,
     * multiplied by 200 to give bytes acknowledged; the largest, 65535 × 200 = 13,107,000, fits in
     * an int. Example: 0x01 0x02 gives 258 × 200 = 51,600; with len 100,000 that is 51%, reported
     * if it differs from the last value, and 0 is returned.
     */
    public final int checkProgressFrame(byte[] bytes, int len, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        if (bytes[0] == 0x55
                && bytes[1] == 0x55
                && bytes[2] == (byte) 0x9A
                && bytes[8] == (byte) 0xAA
                && bytes[9] == (byte) 0xAA
                && bytes[7] == (byte) (bytes[2] ^ bytes[3] ^ bytes[4] ^ bytes[5] ^ bytes[6])) {
            //bytes[3]、bytes[4]组成的包数乘以200
            int i = (ByteUtil.byte2int(bytes[3]) * 256 + ByteUtil.byte2int(bytes[4])) * 200;//发送固件大小
            //百分比
            double d1 = (double) i / (double) len;
            DecimalFormat df = new DecimalFormat("#.00");
            df.format(d1);
            // The percentage truncates d1 × 100 toward zero, so 0.5199 becomes 51.
            int upgradeProgress = (int) (d1 * 100);
            // Consecutive frames with the same percentage produce one callback, because
            // upgradePressForInti holds the last value sent.
            if (upgradePressForInti != upgradeProgress) {
                upgradePressForInti = upgradeProgress;
                //返回进度
                upDateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(upgradeProgress));
            }
            // Once the acknowledged count reaches or passes len, for example count 5 with len 1000
            // giving 1000, it returns 1 so the caller sends the end frame.
            if (i < len) {
                return 0;//发送固件数据
            }
            return 1;//全部发送完成
        } else {
            return -1;
        }
    }

    /**
     * Validates a CRC progress frame: 0x55 0x55 0x9A at indices 0-2, 0xAA 0xAA at 11-12, and
     * indices 7-10 equal to the first four bytes DataGenerator derives from indices 2 to 6. Those
     * check bytes are derived before any test, so even an invalid frame needs at least 7 elements.
     * Progress is then computed exactly as in checkProgressFrame, with the same 0, 1 or -1 result.
     */
    public final int checkCrcProgressFrame(byte[] bytes, int len, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        byte[] bytes1 = new byte[5];
        bytes1[0] = bytes[2];
        bytes1[1] = bytes[3];
        bytes1[2] = bytes[4];
        bytes1[3] = bytes[5];
        bytes1[4] = bytes[6];
        byte[] cyclicRedundancyCheckInstruction = DataGenerator.generateCyclicRedundancyCheckInstruction(bytes1);
        if (bytes[0] == 0x55
                && bytes[1] == 0x55
                && bytes[2] == (byte) 0x9A
                && bytes[11] == (byte) 0xAA
                && bytes[12] == (byte) 0xAA
                && bytes[7] == cyclicRedundancyCheckInstruction[0]
                && bytes[8] == cyclicRedundancyCheckInstruction[1]
                && bytes[9] == cyclicRedundancyCheckInstruction[2]
                && bytes[10] == cyclicRedundancyCheckInstruction[3]) {
            //bytes[3]、bytes[4]组成的包数乘以200
            int i = (ByteUtil.byte2int(bytes[3]) * 256 + ByteUtil.byte2int(bytes[4])) * 200;//发送固件大小
            //百分比
            double d1 = (double) i / (double) len;
            DecimalFormat df = new DecimalFormat("#.00");
            df.format(d1);
            int upgradeProgress = (int) (d1 * 100);
            // Shares upgradePressForInti with checkProgressFrame, so a repeat of the last reported
            // percentage is suppressed on either path.
            if (upgradePressForInti != upgradeProgress) {
                upgradePressForInti = upgradeProgress;
                //返回进度
                upDateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(upgradeProgress));
            }
            if (i < len) {
                return 0;//发送固件数据
            }
            return 1;//全部发送完成
        } else {
            return -1;
        }
    }

}
