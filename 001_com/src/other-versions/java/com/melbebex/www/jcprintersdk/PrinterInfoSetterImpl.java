/*
 * Runs a CRC-checked firmware upgrade over a printer's input and output streams, and range-checks
 * a few settings before handing them to DataSend. checkAndStartUpdate rejects a null file or a
 * null initial instruction, then passes both to sendVersionedHandshake. performCrcUpgrade compares
 * the file's CRC string with packageSize and waits for the printer's ready frame. It then loops,
 * using checkCrcProgressResponse to choose between sending the next chunk, sending the closing
 * chunk or retrying. One byte array serves as every receive buffer, so each read overwrites what
 * the next parse sees. The inherited cancelRequested and lastProgress fields carry cancellation
 * and the last reported percentage.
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

import lombok.Lombok;

/**
 * 参数配置实现类
 */
public class PrinterInfoSetterImpl extends PrinterInfoSetterImpl4{

    /**
     * D11读取printer返回数据
     */
    public static boolean waitForAvailable(InputStream inputStream){
        // Polls available() up to 100 times with a 10 ms sleep, giving up after about one second
        // of silence; it never consumes bytes. Lombok.sneakyThrow rethrows a checked IOException
        // from available() without the method declaring it.
        try{
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    return true;
                }
                SystemClock.sleep(10);
            }
            return false;
        }catch(Throwable t){
            throw Lombok.sneakyThrow(t);
        }
    }

    /**
     * D11处理固件升级返回
     */
    @Override
    public int checkCrcProgressResponse(byte[] result, int updateFileLength, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        int idx = indexOfSequence(result, new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x9A});
        try {
            // Bytes idx+2 to idx+6 are the payload fed to the CRC generator. Any index past the
            // end of result throws inside the try, and the catch turns that into -1.
            byte[] needCheckData = new byte[]{result[idx + 2], result[idx + 3], result[idx + 4], result[idx + 5], result[idx + 6]};
            byte[] checkedData = DataGenerator.generateCyclicRedundancyCheckInstruction(needCheckData);

            PrintLog.log("D101PrinterInfoSetter", "needCheckData", "result:" + ByteUtil.toHexLog(needCheckData));
            PrintLog.log("D101PrinterInfoSetter", "checkedData", "result:" + ByteUtil.toHexLog(checkedData));

            // A frame counts only when all of these match: the three marker bytes, the two trailer
            // bytes at idx+11 and idx+12, and the four CRC bytes at idx+7 to idx+10. Any mismatch
            // falls through to the -1 return.
            if (!(result[idx] == (byte) 0x55
                    && result[idx + 1] == (byte) 0x55
                    && result[idx + 2] == (byte) 0x9A
                    && result[idx + 11] == (byte) 0xAA
                    && result[idx + 12] == (byte) 0xAA
                    && result[idx + 7] == checkedData[0]
                    && result[idx + 8] == checkedData[1]
                    && result[idx + 9] == checkedData[2]
                    && result[idx + 10] == checkedData[3])) {
            } else {
                // Bytes idx+3 and idx+4 form a 16-bit count (16*16 is 256) scaled by 200. Example:
                // 0x01 and 0x02 give 258, so 51600; with updateFileLength 103200 the percent is
                // 0.5 and progress is 50.
                double curUpdateLength = 200 * (ByteUtil.byte2int(result[idx + 3]) * 16 * 16 + ByteUtil.byte2int(result[idx + 4]));
                double percent = curUpdateLength / updateFileLength;
                DecimalFormat df = new DecimalFormat("#.00");
                df.format(percent);
                int progress = (int) (percent * 100);
                // The callback fires only when the whole-number percentage changes, and
                // lastProgress keeps its value between calls, so repeated frames at the same
                // position report once.
                if (lastProgress != progress) {
                    lastProgress = progress;
                    upDateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(progress));
                }
                // Returns 0 while the count is below the file length, which makes the caller send
                // another chunk. It returns 1 once the count reaches or passes the file length;
                // the example above gives 0.
                boolean state = curUpdateLength < updateFileLength;
                PrintLog.log("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + (state ? 0 : 1));
                return (state ? 0 : 1);
            }
        } catch (Exception ignored) {
        }
        PrintLog.log("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + -1);
        return -1;
    }

    @Override
    public void checkAndStartUpdate(String cregClassName, String labelType, String pathOrName, byte[] byteFiles, String packageSize, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Cleared first so that a cancel left over from an earlier upgrade does not stop this one;
        // the upgrade loop checks the flag at the top of every pass.
        cancelRequested = false;

        // A missing file or a null initial instruction reports code 4 and re-enables the printer
        // status flag before returning.
        if (byteFiles == null) {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }

        byte[] firstInstructionSend = DataGenerator.generateUpdateFirmwareInstruction(false, cregClassName); //发送初始化指令

        if (firstInstructionSend == null) {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
        // From here the file and the initial instruction go to sendVersionedHandshake, and this
        // method reports nothing more itself.
        sendVersionedHandshake(packageSize, outputStream, inputStream, upDateDeviceSoftWareCallback, byteFiles, firstInstructionSend);
    }

    @Override
    public void performCrcUpgrade(String packageSize, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback, byte[] byteFiles, byte[] firstInstructionSend) {
        // The full file size is the denominator of every progress check and is passed to each
        // chunk builder.
        int DataLength = byteFiles.length;//计算发送的数据长度
        String grcResult = DataGenerator.generateCyclicRedundancyCheckValue(byteFiles);

        // 对比crc，失败直接return
        if (!packageSize.equalsIgnoreCase(grcResult)) {
            // packageSize must equal the CRC string generated from the file, ignoring case; a
            // mismatch is reported as code 4 before anything is written.
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }

        try {
            DataSend.clearStream(inputStream, firstInstructionSend);

            boolean needAgain = false;

            // Waits up to 100 polls of 50 ms, about five seconds, for a reply; the same bounded
            // wait follows each later write, and a timeout here reports code 6.
            for (int j = 0; j < 100; j++) {
                if (inputStream.available() > 0) {
                    needAgain = true;
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!needAgain) {
                upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                PrinterStatusFlag.getInstance().setEnabled(true);
                return;
            }
            // read fills at most firstInstructionSend.length bytes into the array that held the
            // initial instruction, and from here on that array is the receive buffer.
            inputStream.read(firstInstructionSend);
            PrintLog.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(firstInstructionSend));

            // Continues only if the reply contains the CRC-wrapped ready frame; any other reply
            // ends in code 6 through the else branch.
            if (DataCheck.isContainData(firstInstructionSend, DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_UPGRADE_READY))) {
                DataSend.clearStream(inputStream, firstInstructionSend);
                byte[] upDataCompletePKGInstructions = DataGenerator.generateCyclicRedundancyCheckSendInstruction(packageSize);
                // Sends the expected CRC string to the printer before any file data.
                outputStream.write(upDataCompletePKGInstructions);
                PrintLog.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(upDataCompletePKGInstructions));
                DataSend.clearStream(inputStream, firstInstructionSend);

                boolean needAgain2 = false;
                for (int j = 0; j < 100; j++) {
                    if (inputStream.available() > 0) {
                        needAgain2 = true;
                        break;
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } // 有无发来数据
                if (!needAgain2) {
                    upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    return;
                }

                inputStream.read(firstInstructionSend);
                // waitForAckAndCrc writes the same CRC send instruction again and reads the reply
                // into the buffer, replacing the bytes just read. The first loop pass parses
                // whatever that call left there.
                waitForAckAndCrc(firstInstructionSend, packageSize, outputStream, inputStream);
                PrintLog.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(firstInstructionSend));

                // 1、3、4 结束循环，其余继续
                int updateState = 0;
                int finalState;
                // Each pass either sends a chunk and reads the reply into the buffer for the next
                // pass, or sets updateState to 1, 3 or 4, which ends the loop. A cancel ends it
                // with state 2 before any parse.
                while (true) {
                    if (cancelRequested) { // 用户中断
                        finalState = 2;
                        break;
                    }
                    int currentState = this.checkCrcProgressResponse(firstInstructionSend, DataLength, upDateDeviceSoftWareCallback);
                    // A frame that fails to parse gets up to five more reads, each after about one
                    // second of waiting. If all fail, currentState stays -1 and reaches the else
                    // branch that sets state 3.
                    if (currentState == -1) {
                        for (int i = 0; i < 5; i++) { // 重试
                            if (waitForAvailable(inputStream)) {
                                inputStream.read(firstInstructionSend);
                                currentState = this.checkCrcProgressResponse(firstInstructionSend, DataLength, upDateDeviceSoftWareCallback);
                                if (currentState != -1) {
                                    break;
                                }
                            }
                        }
                    }
                    if (currentState == 0) { // 继续发送数据
                        // Flag 0x00 asks the generator for an ordinary data chunk built from the
                        // last reply and the file.
                        List<Byte> sendData = DataGenerator.generateSendInstructionWithCrc(firstInstructionSend, 0x00, byteFiles, DataLength);
                        byte[] sendDate = new byte[sendData.size()];
                        for (int i = 0; i < sendDate.length; i++) {
                            sendDate[i] = sendData.get(i);
                        }
                        DataSend.clearStream(inputStream, firstInstructionSend);
                        outputStream.write(sendDate);
                        PrintLog.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(sendDate));

                        boolean needAgain3 = false;
                        for (int j = 0; j < 100; j++) {
                            if (inputStream.available() > 0) {
                                needAgain3 = true;
                                break;
                            } else {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // No reply within about five seconds after a chunk sets state 3, which
                        // ends the loop and reports code 6.
                        if (!needAgain3) {
                            updateState = 3;
                        } else {
                            inputStream.read(firstInstructionSend);
                            PrintLog.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(firstInstructionSend));
                        }
                    } else if (currentState == 1) { // 数据发送完毕
                        // Flag 0x01 builds the closing chunk, sent once the printer's count has
                        // reached the file length.
                        List<Byte> sendData = DataGenerator.generateSendInstructionWithCrc(firstInstructionSend, 0x01, byteFiles, DataLength);
                        byte[] sendDate = new byte[sendData.size()];
                        for (int i = 0; i < sendDate.length; i++) {
                            sendDate[i] = sendData.get(i);
                        }
                        DataSend.clearStream(inputStream, firstInstructionSend);
                        outputStream.write(sendDate);
                        PrintLog.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(sendDate));

                        boolean needAgain4 = false;
                        for (int i = 0; i < 100; i++) {
                            if (inputStream.available() > 0) {
                                needAgain4 = true;
                                break;
                            } else {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (!needAgain4) {
                            updateState = 3;
                        } else {
                            inputStream.read(firstInstructionSend);
                            PrintLog.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(firstInstructionSend));

                            // On the verify-passed frame, the acknowledgement is written back and
                            // state 1 reports success. A verify-failed frame gives state 4. A
                            // reply matching neither leaves the state at 0, so the next pass
                            // parses this same buffer again.
                            if (DataCheck.isContainData(firstInstructionSend, DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_VERIFY_PASSED))) {
                                DataSend.clearStream(inputStream, firstInstructionSend);
                                byte[] SendPKGupDataVerifySuccessful = DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_VERIFY_PASSED_ACK);
                                outputStream.write(SendPKGupDataVerifySuccessful);
                                updateState = 1;
                            } else if (DataCheck.isContainData(firstInstructionSend, DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_VERIFY_FAILED))) {
                                updateState = 4;
                            }
                        }
                    } else {
                        updateState = 3;
                    }
                    if (updateState == 1 || updateState == 3 || updateState == 4) {
                        finalState = updateState;
                        break;
                    }
                }
                // Every final state re-enables the printer status flag. A user cancel (2) sends no
                // callback, a timeout or bad frame (3) reports code 6, and a verification failure
                // (4) falls to the default with code 4.
                switch (finalState) {
                    case 1: // 发送完毕，升级成功
                        upDateDeviceSoftWareCallback.onUpgradeSuccess();
                        PrinterStatusFlag.getInstance().setEnabled(true);
                        return;
                    case 2: // 用户中断
                        PrinterStatusFlag.getInstance().setEnabled(true);
                        return;
                    case 3:
                        upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                        PrinterStatusFlag.getInstance().setEnabled(true);
                        return;
                    default:
                        upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
                        PrinterStatusFlag.getInstance().setEnabled(true);
                        return;
                }
            } else {
                upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                PrinterStatusFlag.getInstance().setEnabled(true);
                return;
            }
        } catch (IOException e) {
            // Any I/O or other exception during the exchange reports code 6 and re-enables the
            // flag, the same as a timeout.
            e.printStackTrace();
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    @Override
    public int setPositioningCalibration(int positioning, OutputStream out, InputStream in, Callback callback) {
        // Only positioning values 1 and 5 are sent; any other value returns -3 without touching
        // the streams.
        if (positioning == 1 || positioning == 5) {
            return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioning, out, in, callback, false);
        } else {
            return -3;
        }
    }

    @Override
    public int setPrinterDensity(String uuid, int density, OutputStream out, InputStream in, Callback callback) {
        // Accepts density from -2 through 3 inclusive; anything outside returns -3 and nothing is
        // written.
        if (density < -2 || density > 3) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, out, in, callback, true);
    }

    @Override
    public int setLabelType(int type, String uuid, OutputStream out, InputStream in, Callback callback) {
        // As with positioning, only types 1 and 5 reach the printer, and any other value returns
        // -3.
        if (type == 1 || type == 5) {
            return DataSend.printerLabelSetterInstructionSend(type, out, in, callback, true);
        } else {
            return -3;
        }
    }

    /**
     * D11读取ACK
     */
    public final boolean waitForAckAndCrc(byte[] firstInstructionSend, String packageSize, OutputStream outputStream, InputStream inputStream) {
        boolean readAgain;
        // Built from packageSize on each call, so it equals the instruction performCrcUpgrade
        // wrote just before calling here.
        byte[] crcSendInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(packageSize);
        // The loop body runs once, so a continue on a bad header leaves the loop and the method
        // returns false with no second attempt.
        for (int i = 0; i < 1; i++) {
            try {
                PrintLog.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(crcSendInstruction));
                outputStream.write(crcSendInstruction);

                // Waits about one second. On silence nothing is read, the buffer keeps its earlier
                // contents and the method returns false.
                readAgain = waitForAvailable(inputStream);
                if (readAgain) {
                    inputStream.read(firstInstructionSend);
                    PrintLog.log("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(firstInstructionSend));
                    // Only the first three bytes are compared with the frame marker, whereas
                    // checkCrcProgressResponse searches for the marker anywhere in the buffer.
                    if (firstInstructionSend[0] != (byte) 0x55) {
                        continue;
                    }
                    if (firstInstructionSend[1] != (byte) 0x55) {
                        continue;
                    }
                    if (firstInstructionSend[2] != (byte) 0x9A) {
                        continue;
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

}
