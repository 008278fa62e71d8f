/*
 * Sends printer configuration commands and runs a CRC-checked firmware upgrade over a pair of
 * device streams. The setter methods check their argument and pass it to DataSend, returning -3
 * for values outside the accepted set. An upgrade request resets progress and starts
 * FirmwareUpdateThread, which runs checkAndStartUpdate off the caller's thread; that method checks
 * the content and the model instruction, then hands off to sendVersionedHandshake.
 * performCrcUpgrade drives the exchange: verify the content CRC, wait for a ready reply, send the
 * CRC instruction, then alternate data frames with 13-byte progress frames parsed by
 * checkCrcProgressResponse until success, failure, silence or cancellation. The lastProgress and
 * cancelRequested fields link progress reporting and cancellation to that loop, and every return
 * from performCrcUpgrade re-enables the PrinterStatusFlag singleton.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.UpDateDeviceSoftWareCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

/**
 * The lastProgress and cancelRequested fields read and written here come from the superclass,
 * since this top-level class declares no fields of its own.
 */
public class PrinterConfigSetter extends PrinterInfoSetterImpl4 {

    /**
     * setLabelType
     * 设置耗材类型
     *
     * @param labelType               耗材类型，仅支持1和5
     * @param mOutputStream           输出流
     * @param mInputStream            输入流
     * @return 执行状态，参数不合法时返回-3
     */
    @Override
    public int setLabelType(int labelType, String softwareVersion, OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        // Only the values 1 and 5 are sent; any other value returns -3 without writing to the
        // stream.
        if (labelType == 1 || labelType == 5) {
            return DataSend.printerLabelSetterInstructionSend(labelType, mOutputStream, mInputStream, callback,true);
        }
        return -3;
    }

    /**
     * 设置打印浓度
     *
     * @param density                 打印浓度
     * @param mOutputStream           输出流
     * @param mInputStream            输入流
     * @return 执行状态，参数不合法时返回-3
     */
    @Override
    public int setPrinterDensity(String packageNo, int density, OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        // Accepted range is -2 through 3 inclusive; for example 4 or -3 return -3 and nothing is
        // written.
        if (density > 3 || density < -2) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, mOutputStream, mInputStream, callback,true);
    }


    @Override
    public void setUpdateFirmwareRequest(String modelNo, String softwareVersion, String filePath, byte[] content, String crc, OutputStream mOutputStream, InputStream mInputStream, UpDateDeviceSoftWareCallback callback) {
        // Reset before the thread starts so progress is compared against 0; a first reading of 0
        // percent is therefore not reported, but 1 percent is.
        lastProgress = 0;
        // Returns at once; the outcome reaches the caller only through the callback, on the new
        // thread.
        new FirmwareUpdateThread(modelNo, filePath, softwareVersion, content, crc, mOutputStream, mInputStream, callback).start();
    }


    /**
     * setPositioningCalibration
     * 定位校准
     *
     * @param labelType               耗材类型，仅支持1和5
     * @param mOutputStream           输出流
     * @param mInputStream            输入流
     * @return 执行状态，参数不合法时返回-3
     */
    @Override
    public int setPositioningCalibration(int labelType, OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        if (labelType == 1 || labelType == 5) {
            // Same label check as setLabelType, but this call passes false as the last argument
            // instead of true.
            return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(labelType, mOutputStream, mInputStream, callback,false);
        } else {
            return -3;
        }
    }


    @Override
    public void performCrcUpgrade(
            String firmwareUpdateCrc,
            OutputStream mOutputStream,
            InputStream mInputStream,
            UpDateDeviceSoftWareCallback callback,
            byte[] contentData,
            byte[] receivedData) {
        boolean hasData = false;
        // Total firmware length, used both as the progress denominator and as the end condition in
        // checkCrcProgressResponse.
        int mTotal = contentData.length;
        byte[] content = contentData;
        String crc = firmwareUpdateCrc;

        // The caller's CRC string is compared, ignoring case, with one computed over the content;
        // on a mismatch no bytes are exchanged and code 4 is reported.
        if (crc.equalsIgnoreCase(DataGenerator.generateCyclicRedundancyCheckValue(content))) {
            try {
                // Stale bytes are dropped so the next read holds the device's answer to the
                // upgrade start rather than leftovers.
                DataSend.clearStream(mInputStream, receivedData);
                // Polls available() up to 100 times, 50 ms apart, so the device has about five
                // seconds to answer before code 6 is reported.
                for (int i = 0; i < 100; i++) {
                    if (mInputStream.available() > 0) {
                        hasData = true;
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (hasData) {
                    // A single read; the ready frame must be somewhere in this one buffer, as the
                    // check below looks only at what this read stored.
                    mInputStream.read(receivedData);
                    PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u63a5\u6536\u6570\u636e:" + ByteUtil.toHexLog(receivedData));
                    byte[] readyCheck = DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.UPDATE_READY_RESPONSE);
                    // True means the ready frame was not found in the buffer, which ends the
                    // upgrade with code 6.
                    boolean isData = !DataCheck.isContainData(receivedData, readyCheck);
                    if (isData) {//判断升级应答是否成功
                        callback.onUpdateAbnormal(6);
                        PrinterStatusFlag.getInstance().setEnabled(true);
                        return;
                    } else {
                        DataSend.clearStream(mInputStream, receivedData);
                    }
                    // The CRC instruction is built from the caller's CRC string, which has just
                    // been matched against the content.
                    byte[] fireData = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crc);
                    mOutputStream.write(fireData);
                    PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u53d1\u9001\u6570\u636e:" + ByteUtil.toHexLog(fireData));
                    //清空数据，准备接收升级结果信息
                    DataSend.clearStream(mInputStream, receivedData);
                    hasData = false;
                    // Same five-second wait, this time for the reply to the CRC instruction.
                    for (int i = 0; i < 100; i++) {
                        if (mInputStream.available() > 0) {
                            hasData = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    if (hasData) {
                        // Counts bytes in the buffer, clamped to 0 when read returns -1, so the
                        // retry below knows where to append a partial frame.
                        int received = Math.max(0, mInputStream.read(receivedData));
                        PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u63a5\u6536\u6570\u636e:" + ByteUtil.toHexLog(receivedData));
                        // May re-read the buffer until it starts with the frame header; its
                        // boolean result is not used, and the loop below judges the buffer either
                        // way.
                        waitForAckHeader(receivedData,crc,mOutputStream,mInputStream);
                        PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u63a5\u6536\u6570\u636e:" + ByteUtil.toHexLog(receivedData));
                        // Result codes: 1 success, 2 cancelled, 3 no reply or invalid reply, 4
                        // device reported failure; every break out of the loop sets one of them.
                        int stage = 0;
                        while (true) {
                            //如果已请求取消升级则退出循环
                            if (cancelRequested) {
                                stage = 2;
                                break;
                            }
                            //检查接收到的数据,并获取接下来可执行的阶段
                            int result = checkCrcProgressResponse(receivedData, mTotal, callback);
                            //防止数据没拿到，再次尝试接收
                            if (result == -1) {
                                // Up to five further waits of about one second each; if the result
                                // stays -1 it falls through to the branch below and ends as stage
                                // 3.
                                for (int i = 0; i < 5; i++) {
                                    if (waitForInput(mInputStream)) {
                                        // A frame cut short is completed, a whole one replaced.
                                        if (received >= 13) {
                                            received = 0;
                                        }
                                        // Reads into the free space after the bytes already held;
                                        // for example, if the first read got 7 bytes of a 13-byte
                                        // frame, this read fills from index 7 so the parse sees
                                        // the whole frame.
                                        int n = mInputStream.read(receivedData, received, receivedData.length - received);
                                        if (n > 0) {
                                            received += n;
                                        }
                                        result = checkCrcProgressResponse(receivedData, mTotal, callback);
                                        if (result != -1) {
                                            break;
                                        }
                                    }
                                }
                            }
                            //接下来待执行的阶段
                            int nextStage = result;
                            // 0 sends the next segment and 1 sends the completion frame; any other
                            // value, which can only be -1 here, ends the upgrade as stage 3.
                            if (nextStage != 0) {
                                if (nextStage != 1) {
                                    //不可执行下一阶段，升级失败，退出
                                    stage = 3;
                                    break;
                                } else {
                                    //升级数据已发送完，发送升级完成数据，清空数据，准备接收升级结果信息
                                    List<Byte> firedata = DataGenerator.generateSendInstructionWithCrc(
                                            receivedData, 1, content, mTotal);
                                    // The generator returns boxed bytes, so they are copied into
                                    // an array for a single write.
                                    byte[] data = new byte[firedata.size()];
                                    for (int j = 0; j < firedata.size(); j++) {
                                        data[j] = firedata.get(j);
                                    }
                                    // Cleared before writing so the reply read next belongs to
                                    // this completion frame.
                                    DataSend.clearStream(mInputStream, receivedData);
                                    mOutputStream.write(data);
                                    PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u53d1\u9001\u5347\u7ea7\u5b8c\u6210\u6570\u636e:" + ByteUtil.toHexLog(data));
                                    hasData = false;
                                    // Waits about five seconds for the result reply; silence ends
                                    // as stage 3.
                                    for (int i = 0; i < 100; i++) {
                                        if (mInputStream.available() > 0) {
                                            hasData = true;
                                            break;
                                        }
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                    if (hasData) {
                                        received = Math.max(0, mInputStream.read(receivedData));
                                        PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u63a5\u6536\u6570\u636e:" + ByteUtil.toHexLog(receivedData));
                                        //检查升级结果应答
                                        byte[] successCheck = DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.UPDATE_SUCCESS_RESPONSE);
                                        // On success the acknowledgement is written and the loop
                                        // ends without waiting for any reply to it.
                                        isData = DataCheck.isContainData(receivedData, successCheck);
                                        if (isData) {
                                            //升级成功，发送确认指令
                                            DataSend.clearStream(mInputStream, receivedData);
                                            fireData = DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.UPDATE_COMPLETE_ACK);
                                            mOutputStream.write(fireData);
                                            stage = 1;
                                            break;
                                        } else {
                                            //升级失败应答
                                            byte[] failureCheck = DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.UPDATE_FAILURE_RESPONSE);
                                            isData = DataCheck.isContainData(receivedData, failureCheck);
                                            // If the reply is neither success nor failure, the
                                            // loop repeats and checkCrcProgressResponse parses
                                            // this same reply, so a valid full-length progress
                                            // frame sends the completion frame again.
                                            if (isData) {
                                                stage = 4;
                                                break;
                                            }
                                            //没有明确的结果应答，继续检查接收到的数据
                                        }
                                    } else {
                                        stage = 3;
                                        break;
                                    }
                                }
                            } else {
                                //升级过程中，发送下一段升级数据
                                List<Byte> firedata = DataGenerator.generateSendInstructionWithCrc(
                                        receivedData, 0, content, mTotal);
                                // Boxed bytes are copied into an array so the segment goes out in
                                // one write.
                                byte[] data = new byte[firedata.size()];
                                for (int j = 0; j < firedata.size(); j++) {
                                    data[j] = firedata.get(j);
                                }
                                //升级进行中,发送升级数据时清空数据，准备接收升级进展信息
                                DataSend.clearStream(mInputStream, receivedData);
                                mOutputStream.write(data);
                                PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u53d1\u9001\u6570\u636e:" + ByteUtil.toHexLog(data));
                                hasData = false;
                                for (int i = 0; i < 100; i++) {
                                    if (mInputStream.available() > 0) {
                                        hasData = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }
                                // No answer within about five seconds after a data segment ends
                                // the upgrade as stage 3.
                                if (!hasData) {
                                    stage = 3;
                                    break;
                                }
                                // Overwrites the buffer from index 0; the next pass of the loop
                                // parses this reply to choose the next step.
                                received = Math.max(0, mInputStream.read(receivedData));
                                PrintLog.log("B16PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u63a5\u6536\u6570\u636e:" + ByteUtil.toHexLog(receivedData));
                            }
                        }
                        // Only success and failure replies and timeouts reach the callback; a
                        // cancelled upgrade returns with no callback.
                        if (stage == 1) {
                            callback.onUpgradeSuccess();
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            return;
                        } else if (stage == 2) {
                            //已取消升级
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            return;
                        } else if (stage == 3) {
                            callback.onUpdateAbnormal(6);
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            return;
                        } else {
                            // Only stage 4, a failure reply from the device, reaches this branch.
                            callback.onUpdateAbnormal(4);
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            return;
                        }
                    } else {
                        callback.onUpdateAbnormal(6);
                        PrinterStatusFlag.getInstance().setEnabled(true);
                        return;
                    }
                } else {
                    callback.onUpdateAbnormal(6);
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    return;
                }
            } catch (IOException e) {
                // IOException from a read or write, including one rethrown unchecked by
                // waitForInput in the retry loop, ends with code 6.
                e.printStackTrace();
                callback.onUpdateAbnormal(6);
                PrinterStatusFlag.getInstance().setEnabled(true);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                callback.onUpdateAbnormal(6);
                PrinterStatusFlag.getInstance().setEnabled(true);
                return;
            }
        } else {
            // The content CRC did not match the given string.
            callback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
    }

    /**
     * Looks for the 13-byte frame: header 55 55 9A at startIndex, a count in bytes +3 and +4, a
     * CRC at +7 to +10 and AA AA at +11 and +12; each count step stands for 200 bytes sent.
     */
    @Override
    public int checkCrcProgressResponse(byte[] receivedData, int totalLength, UpDateDeviceSoftWareCallback callback) {
        //解析升级进度应答：0继续发送，1已发送完成，-1应答无效
        int startIndex = indexOfSequence(receivedData, new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x9A});
        // Bytes +2 through +6 are run through the CRC generator, and the first four bytes of its
        // output must equal bytes +7 through +10.
        byte[] needCheckData = new byte[5];
        byte[] checkedData;
        try {
            needCheckData[0] = receivedData[startIndex + 2];
            needCheckData[1] = receivedData[startIndex + 3];
            needCheckData[2] = receivedData[startIndex + 4];
            needCheckData[3] = receivedData[startIndex + 5];
            needCheckData[4] = receivedData[startIndex + 6];
            checkedData = DataGenerator.generateCyclicRedundancyCheckInstruction(needCheckData);
            PrintLog.log("B16PrinterInfoSetter", "needCheckData", "result:" + ByteUtil.toHexLog(needCheckData));
            PrintLog.log("B16PrinterInfoSetter", "checkedData", "result:" + ByteUtil.toHexLog(checkedData));
            //判断响应指令的前3位是不是55 55 9A，后2位是不是AA AA
            if (receivedData[startIndex] == (byte) 0x55 && receivedData[startIndex + 1] == (byte) 0x55 && receivedData[startIndex + 2] == (byte) 0x9A
                    && receivedData[startIndex + 11] == (byte) 0xAA && receivedData[startIndex + 12] == (byte) 0xAA) {
                //校验应答中的CRC是否与生成的CRC匹配
                if (receivedData[startIndex + 7] == checkedData[0] && receivedData[startIndex + 8] == checkedData[1]
                        && receivedData[startIndex + 9] == checkedData[2] && receivedData[startIndex + 10] == checkedData[3]) {
                    // Example: count bytes 0x01 and 0x2C give 300, so 60000 bytes are done; with a
                    // total of 120000 the rate is 0.5, percent is 50, and 0 is returned because
                    // 60000 is below the total.
                    int data0 = ByteUtil.byte2int(receivedData[startIndex + 3]);
                    int data1 = ByteUtil.byte2int(receivedData[startIndex + 4]);
                    //已完成的数据长度
                    int finishData = (data0 * 256 + data1) * 200;
                    double nowScheduleRate = (double) finishData / (double) totalLength;
                    DecimalFormat df = new DecimalFormat("#.00");
                    df.format(nowScheduleRate);
                    // The cast truncates, so a rate of 0.499 reports 49.
                    int percent = (int) (nowScheduleRate * 100);
                    // 只有当进度发生变化时才回调
                    if (lastProgress != percent) {
                        lastProgress = percent;
                        callback.onUpgradeProgress(String.valueOf(percent));
                    }
                    // Once the count times 200 reaches or passes the total, for example 600 steps
                    // against 120000 bytes, 1 is returned and the caller sends the completion
                    // frame.
                    if (finishData < totalLength) {
                        //还没达到文件总长度，继续发下一条固件更新数据
                        PrintLog.log("B16PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + 0);
                        return 0;
                    } else {
                        //已经发送完整个文件固件数据，退出
                        PrintLog.log("B16PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + 1);
                        return 1;
                    }
                }
            }
        } catch (Exception e) {
            // 应答数据不完整，按无效应答处理
        }
        // A frame cut short, or any index out of range, is caught above and ends here as -1, the
        // same as a bad header, trailer or CRC.
        PrintLog.log("B16PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + -1);
        return -1;
    }

    /**
     * Checks for the header only at index 0; up to five waits of about one second each are tried
     * before returning false.
     */
    public final boolean waitForAckHeader(byte[] receivedData, String crc, OutputStream mOutputStream, InputStream mInputStream) {
        if (
                receivedData[0] == (byte) 0x55 &&
                        receivedData[1] == (byte) 0x55 &&
                        receivedData[2] == (byte) 0x9A
        ) {
            return true;
        }

        for (int i = 0; i < 5; i++) {
            try {
                if (!waitForInput(mInputStream)) continue;

                // Each read refills the buffer from index 0, replacing what was there, so the
                // header is again looked for only at the start.
                mInputStream.read(receivedData);
                PrintLog.log("B16PrinterInfoSetter", "isCrcAll", "SDK-\u529f\u80fd\u6d4b\u8bd5-d11\u56fa\u4ef6\u5347\u7ea7-\u63a5\u6536\u6570\u636e:" + ByteUtil.toHexLog(receivedData));

                if (
                        receivedData[0] == (byte) 0x55 &&
                                receivedData[1] == (byte) 0x55 &&
                                receivedData[2] == (byte) 0x9A
                ) {
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as an IOException rethrown by waitForInput, stops the
                // retries and returns false.
                break;
            }
        }

        return false;
    }

    /**
     * Polls available() up to 100 times, 10 ms apart, about one second in all, and returns whether
     * bytes arrived; SystemClock.sleep is not interrupted by thread interrupts.
     */
    public static boolean waitForInput(InputStream input) {
        try {
            for (int i = 0; i < 100; i++) {
                if (input.available() > 0) return true;
                SystemClock.sleep(10);
            }
            return false;
        } catch (Throwable thrown) {
            // An exception from available() propagates unchanged as an unchecked throw, so callers
            // need no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown as is; the RuntimeException return type only lets callers
        // write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * An inner class, so run calls checkAndStartUpdate on the enclosing instance and shares its
     * progress and cancellation fields.
     */
    public class FirmwareUpdateThread extends Thread {
        public final String deviceModel;
        public final String firmwareVersion;
        public final String firmwareFile;
        public final byte[] firmwareData;
        public final String expectedCrc;
        public final OutputStream output;
        public final InputStream input;
        public final UpDateDeviceSoftWareCallback callback;

        public FirmwareUpdateThread(String deviceModel, String firmwareVersion, String firmwareFile, byte[] firmwareData,
                String expectedCrc, OutputStream output, InputStream input, UpDateDeviceSoftWareCallback callback) {
            this.deviceModel = deviceModel;
            this.firmwareVersion = firmwareVersion;
            this.firmwareFile = firmwareFile;
            this.firmwareData = firmwareData;
            this.expectedCrc = expectedCrc;
            this.output = output;
            this.input = input;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The thread was created without a Runnable, so super.run() does nothing and the work
            // is the call below.
            super.run();
            checkAndStartUpdate(
                    deviceModel,
                    firmwareVersion,
                    firmwareFile,
                    firmwareData,
                    expectedCrc,
                    output,
                    input,
                    callback
            );
        }
    }

    /**
     * Runs on FirmwareUpdateThread; each early return reports code 4 and re-enables the status
     * flag.
     */
    @Override
    public void checkAndStartUpdate(
            String modelNo,
            String softwareVersion,
            String filePath,
            byte[] content,
            String crc,
            OutputStream mOutputStream,
            InputStream mInputStream,
            UpDateDeviceSoftWareCallback callback
    ) {
        // Cleared so a cancellation left from an earlier upgrade does not stop this one at the
        // first pass of the loop.
        cancelRequested = false;
        if (content == null) {
            callback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }

        // The instruction is built from the model number with false as the first argument; a null
        // result ends with code 4 before anything is sent.
        byte[] data = DataGenerator.generateUpdateFirmwareInstruction(false, modelNo);
        if (data == null) {
            callback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }

        // The content and the model instruction are passed on; what happens next, including any
        // further callbacks, is decided there.
        sendVersionedHandshake(
                crc,
                mOutputStream,
                mInputStream,
                callback,
                content,
                data
        );

    }
}
