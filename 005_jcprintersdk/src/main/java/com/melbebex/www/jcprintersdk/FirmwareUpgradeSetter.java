/*
 * Runs a label printer's firmware upgrade over a pair of byte streams, and sends calibration,
 * density and label-type settings after range checks. The upgrade opens with a CRC handshake. It
 * then loops: it decodes the printer's framed reply, which reports how many 200-byte packages the
 * printer already holds, and answers with the next package or a finishing instruction until the
 * printer confirms or rejects the CRC. One readBytes buffer carries every reply from read to parse
 * to package generation, so each step overwrites what the step before it read. Each return path of
 * runFirmwareUpgrade sets EnabledFlag back to enabled, and results reach the caller only as
 * OnFirmwareUpgrade codes through GlobalCallback.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;

import com.melbebex.www.jcprintersdk.bean.OnFirmwareUpgrade;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

/**
 * D101 打印机指令设置：固件升级、定位校准、浓度、标签类型
 */
public class FirmwareUpgradeSetter extends BaseOldPrinter {

    /**
     * Passes the default label type straight to the base class; nothing else is set up here.
     */
    public FirmwareUpgradeSetter(int defaultLabelType) {
        super(defaultLabelType);
    }

    /**
     * 最多等待约1秒，直到输入流有数据可读
     */
    public static boolean waitForAvailable(InputStream inputStream) {
        // Polls available() 100 times with 10 ms sleeps, so it returns true as soon as a reply
        // arrives within about one second; an IOException from available() is rethrown unchanged
        // through sneakyThrow.
        try {
            for (int attempt = 0; attempt < 100; attempt++) {
                if (inputStream.available() > 0) {
                    return true;
                }
                SystemClock.sleep(10L);
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Resets cancelled so a cancel from an earlier run cannot end this one, builds the start
     * instruction from method, and hands it with the firmware bytes to the inherited
     * startFirmwareUpgrade.
     */
    @Override
    public void upgradeFirmware(String method, String fileName, String firmwareVersion, byte[] firmwareByte
            , String targetVersion, OutputStream printSender, InputStream printReceiver,final GlobalCallback globalCallback) {
        cancelled = false;
        byte[] sendBytes = DataGenerator.generateUpdateFirmwareInstruction(false, method);
        startFirmwareUpgrade(targetVersion, printSender, printReceiver, globalCallback, firmwareByte, sendBytes);
    }

    /**
     * Codes sent to globalCallback: 8 when the printer confirms the CRC, 4 when it reports a CRC
     * failure, and 6 on any timeout, unexpected handshake, unparsable reply or exception. A
     * cancelled run sends no code, and progress arrives separately from parseUpgradeResponse as
     * code 0.
     */
    @Override
    public void runFirmwareUpgrade(String targetVersion, OutputStream printSender, InputStream printReceiver, final GlobalCallback globalCallback, byte[] firmwareByte, byte[] readBytes) {
        int firmwareLength=firmwareByte.length;
        try {
            // Drains stale input first so the handshake check sees only the printer's new message.
            DataSend.clearStream(printReceiver, readBytes);
            boolean canReadData = false;
            // Waits up to 100 × 50 ms, about five seconds, for the first message; an interrupt is
            // only logged and the wait goes on, as in every such loop below.
            for (int i = 0; i < 100; i++) {
                if (printReceiver.available() > 0) {
                    canReadData=true;
                    break;
                }else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (canReadData) {
                printReceiver.read(readBytes);
                PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(readBytes));
                //设备连接成功后首条数据发送
                boolean isSuccess = false;
                // The first message must contain the CRC_CHECK_FIRST instruction; anything else
                // ends the upgrade with code 6 before any firmware is sent.
                byte[] crcInstruction = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_CHECK_FIRST);
                if (DataCheck.isContainData(readBytes, crcInstruction)) {
                    DataSend.clearStream(printReceiver, readBytes);
                    // Answers with the CRC send instruction for targetVersion, clearing the input
                    // before and after the write so leftover replies are not taken as the answer.
                    crcInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(targetVersion);
                    printSender.write(crcInstruction);
                    PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(crcInstruction));
                    DataSend.clearStream(printReceiver, readBytes);
                }else {
                    globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                    EnabledFlag.getInstance().setEnabled(true);
                    return;
                }
                // A second five-second wait, now for the printer's reply to that instruction.
                for (int i = 0; i < 100; i++) {
                    if (printReceiver.available() > 0) {
                        isSuccess=true;
                        break;
                    }else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (isSuccess) {
                        printReceiver.read(readBytes);
                    // sendAndVerifyAck writes the same targetVersion instruction once more and
                    // reads any reply that arrives within about a second into readBytes, so the
                    // buffer parsed below may hold that later reply.
                    sendAndVerifyAck(readBytes, targetVersion, printSender, printReceiver);
                    PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(readBytes));
                    // 1：升级完成，2：已中断，3：超时或数据解析错误，4：CRC校验失败
                    int upgradeState = 0;
                    while (true) {
                        // Cancellation is checked only at the top of each turn, so a package write
                        // or reply wait already under way runs to its end first.
                        if (cancelled){ //中断升级固件
                            upgradeState = 2;
                            break;
                        }
                        // Parses whatever readBytes currently holds, which after the first turn is
                        // the printer's latest reply.
                        int response = parseUpgradeResponse(readBytes, firmwareLength, globalCallback);
                        if (response == -1) {
                            //响应无效时重新读取
                            for (int retry = 0; retry < 5; retry++) {
                                // Up to five re-reads, each waiting about one second; if none
                                // parses, response stays -1 and the last branch ends with state 3.
                                if (waitForAvailable(printReceiver)) {
                                    printReceiver.read(readBytes);
                                    response = parseUpgradeResponse(readBytes, firmwareLength, globalCallback);
                                    if (response != -1) {
                                        break;
                                    }
                                }
                            }
                        }
                        // 0：继续发送固件包，1：固件包已全部发送
                        if (response == 0) {
                            //发送所需传输的数据
                            List packageList = DataGenerator.generateSendInstructionWithCrc(readBytes, 0, firmwareByte, firmwareLength);
                            // The generator returns boxed Bytes built from the reply in readBytes
                            // with mode 0; they are unboxed one by one into the array written to
                            // the printer.
                            int packageSize = packageList.size();
                            byte[] sendFirmwarePackageIns = new byte[packageSize];
                            for (int i = 0; i < packageSize; i++) {
                                sendFirmwarePackageIns[i] = (Byte) packageList.get(i);
                            }
                            // Clearing before the write keeps stale bytes from being read as the
                            // reply to this package.
                            DataSend.clearStream(printReceiver, readBytes);
                            printSender.write(sendFirmwarePackageIns);
                            PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(sendFirmwarePackageIns));
                            boolean packageReplied = false;
                            for (int i = 0; i < 100; i++) {
                                if (printReceiver.available() > 0) {
                                    packageReplied=true;
                                    break;
                                }else {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // No reply within five seconds of a package counts as a timeout, state
                            // 3.
                            if (!packageReplied) {
                                upgradeState = 3;
                                break;
                            }
                            // This reply is parsed at the top of the next turn to decide between
                            // another package and the finishing instruction.
                            printReceiver.read(readBytes);
                            //接收所需传输的数据
                            PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(readBytes));
                        } else if (response == 1) {
                            // Mode 1 is used once the reported count covers the firmware length;
                            // its bytes are converted and sent the same way as a package.
                            List finishList = DataGenerator.generateSendInstructionWithCrc(readBytes, 1, firmwareByte, firmwareLength);
                            int finishSize = finishList.size();
                            byte[] ins = new byte[finishSize];
                            for (int i = 0; i < finishSize; i++) {
                                ins[i] = (Byte) finishList.get(i);
                            }
                            DataSend.clearStream(printReceiver, readBytes);
                            printSender.write(ins);
                            PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(ins));
                            //如果接收数据超时则升级失败
                            boolean finishReplied = false;
                            for (int i = 0; i < 100; i++) {
                                if (printReceiver.available() > 0) {
                                    finishReplied=true;
                                    break;
                                }else {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!finishReplied) {
                                upgradeState = 3;
                                break;
                            }
                            printReceiver.read(readBytes);
                            PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(readBytes));
                            // CRC_CHECK_OK is acknowledged with CRC_CHECK_RESPONSE before success
                            // is reported. A reply holding neither OK nor FAIL does not end the
                            // loop, and the next turn parses it as a progress frame.
                            if (DataCheck.isContainData(readBytes, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_CHECK_OK))) {
                                DataSend.clearStream(printReceiver, readBytes);
                                byte[] confirm = DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_CHECK_RESPONSE);
                                printSender.write(confirm);
                                upgradeState = 1;
                                break;
                            }
                            if (DataCheck.isContainData(readBytes, DataGenerator.generateCyclicRedundancyCheck(PrinterConstants.CRC_CHECK_FAIL))) { //校验失败，则中断传输
                                upgradeState = 4;
                                break;
                            }
                        } else {
                            //数据解析错误，升级失败
                            upgradeState = 3;
                            break;
                        }
                    }
                    // Every break in the loop sets a state from 1 to 4, so these checks cover 1 to
                    // 3 and the code after them handles only 4.
                    if (upgradeState == 1) {
                        globalCallback.sdkCallback(new OnFirmwareUpgrade(8));
                        EnabledFlag.getInstance().setEnabled(true);
                        return;
                    }
                    if (upgradeState == 2) {
                        EnabledFlag.getInstance().setEnabled(true);
                        return;
                    }
                    if (upgradeState == 3) {
                        globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                        EnabledFlag.getInstance().setEnabled(true);
                        return;
                    }
                    // Reached only for state 4, the printer's CRC failure.
                    globalCallback.sdkCallback(new OnFirmwareUpgrade(4));
                    EnabledFlag.getInstance().setEnabled(true);
                    return;
                } else {
                    globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                    EnabledFlag.getInstance().setEnabled(true);
                    return;
                }
            } else {
                globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                EnabledFlag.getInstance().setEnabled(true);
                return;
            }
        } catch (Exception e) {
            // A failed write or read, or any other exception in the exchange, ends the upgrade
            // with code 6.
            e.printStackTrace();
            globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
            EnabledFlag.getInstance().setEnabled(true);
            return;
        }
    }

    /**
     * 升级固件请求处理并解析CRC结果
     * 0: 继续发送固件包，1：固件包已全部发送，-1：响应数据无效
     *
     * @param resultArray 打印机返回的数据
     * @return code
     */
    @Override
    public int parseUpgradeResponse(byte[] resultArray, int firmwareByteLength, GlobalCallback globalCallback) {
        // A frame is 13 bytes from the found header: 55 55 9A, a big-endian package count at +3
        // and +4, bytes +5 and +6, four check bytes at +7 to +10, and the trailer AA AA at +11 and
        // +12.
        int startIndex = indexOfSequence(resultArray, new byte[]{0x55, 0x55, (byte) 0x9A});
        try {
            // Any index past the end of resultArray throws here or below and is caught as -1, so a
            // short or truncated reply counts as invalid.
            byte[] result = new byte[]{resultArray[startIndex + 2], resultArray[startIndex + 3], resultArray[startIndex + 4],
                    resultArray[startIndex + 5], resultArray[startIndex + 6]};
            // The five bytes from +2 to +6 feed the CRC generator, and the first four bytes of its
            // output must match +7 to +10.
            byte[] checkedData = DataGenerator.generateCyclicRedundancyCheckInstruction(result);
            PrintLog.logInfo("D101PrinterInfoSetter", "needCheckData", "result:" + ByteUtil.toHexLog(result));
            PrintLog.logInfo("D101PrinterInfoSetter", "checkedData", "result:" + ByteUtil.toHexLog(checkedData));
            if (resultArray[startIndex] == (byte) 0x55 && resultArray[startIndex + 1] == (byte) 0x55 && resultArray[startIndex + 2] == (byte) 0x9A
                    && resultArray[startIndex + 11] == (byte) 0xAA && resultArray[startIndex + 12] == (byte) 0xAA
                    && resultArray[startIndex + 7] == checkedData[0] && resultArray[startIndex + 8] == checkedData[1]
                    && resultArray[startIndex + 9] == checkedData[2] && resultArray[startIndex + 10] == checkedData[3]) {
                // Example: count bytes 0x01 and 0x2C give 256 + 44 = 300 packages, times 200 =
                // 60000 bytes; with a 120000-byte firmware, percentage is 0.5 and progress 50.
                int sizeOfCompletion = 256 * ByteUtil.byte2int(resultArray[startIndex + 3]) + ByteUtil.byte2int(resultArray[startIndex + 4]); //收到已传输包数
                sizeOfCompletion *= 200;

                double percentage = (double) sizeOfCompletion / firmwareByteLength;
                DecimalFormat df = new DecimalFormat("#.00");
                df.format(percentage);
                int progress = (int) (percentage * 100);
                // The inherited progress field holds the last value reported, so repeated frames
                // with the same count send no further callbacks.
                if (this.progress != progress) {
                    this.progress = progress;
                    globalCallback.sdkCallback(new OnFirmwareUpgrade(0, this.progress));
                }
                // Returns 0 while the reported bytes are below the firmware length and 1 once they
                // reach it; in the example above, 600 packages give 120000 bytes and return 1.
                if (sizeOfCompletion < firmwareByteLength) {
                    PrintLog.logInfo("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + 0);
                    return 0;
                }else {
                    PrintLog.logInfo("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + 1);
                    return 1;
                }

            }
        } catch (Exception e) {
            PrintLog.logInfo("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + -1);
            return -1;
        }
        // Frames whose header, trailer or check bytes do not match fall through to -1.
        PrintLog.logInfo("D101PrinterInfoSetter", "updateFirmwareRequestProcessingWithCRC", "result:" + -1);
        return -1;
    }


    @Override
    public int setPositioningCalibration(int type, OutputStream printSender, InputStream printReceiver, Callback blePrintCallback) {
        // Only calibration types 1 and 5 are accepted; any other value returns -3 without writing
        // to the printer.
        if (type != 1 && type != 5) {
            return -3;
        }
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(type, printSender, printReceiver);
    }

    @Override
    public int setPrinterDensity(String printerType, int density, OutputStream printSender, InputStream printReceiver, Callback blePrintCallback) {
        // Density must lie from -2 to 3 inclusive; outside that range -3 is returned and nothing
        // is sent.
        if (density < -2 || density > 3) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, printSender, printReceiver);
    }

    @Override
    public int setLabelType(int type, String printerType, OutputStream printSender, InputStream printReceiver, Callback blePrintCallback) {
        // An inherited printerVersion below 2 limits label types to 1 and 5; from version 2 up,
        // any type is passed on to DataSend.
        if (printerVersion < 2 && type != 1 && type != 5) {
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(type, printSender, printReceiver);
    }

    /**
     * Writes the CRC send instruction for targetVersion and returns true only if a reply arrives
     * within about one second and its first three bytes are 55 55 9A. Unlike parseUpgradeResponse,
     * the header must start at index 0. The loop makes one attempt, so a missing reply returns
     * false, as does any exception.
     */
    public final boolean sendAndVerifyAck(byte[] readBytes, String targetVersion, OutputStream printSender, InputStream printReceiver) {
        byte[] writeBytes = DataGenerator.generateCyclicRedundancyCheckSendInstruction(targetVersion);
        for (int retry = 0; retry < 1; retry++) {
            try {
                PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(writeBytes));
                printSender.write(writeBytes);
                if (!waitForAvailable(printReceiver)) {
                    continue;
                }
                printReceiver.read(readBytes);
                PrintLog.logInfo("D101PrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(readBytes));
                if (readBytes[0] == (byte) 0x55 && readBytes[1] == (byte) 0x55 && readBytes[2] == (byte) 0x9A) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * 不声明受检异常而将其原样抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception, checked or not, is
        // thrown as it is. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...), and no value is ever returned.
        throw (T) thrown;
    }

}
