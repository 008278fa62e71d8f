/*
 * Implements the printer settings interface for one printer family: most setters check or pass
 * their arguments to DataSend, which writes the instruction to the output stream and reads the
 * reply, and setters with no support here return -3. Firmware and main control panel upgrades run
 * on a new thread. That thread goes through updateFirmwareInstructionSend, verifyAndSend and
 * transferFirmware in that order, then loops packet by packet, with checkReply parsing each
 * request frame from the printer. The static isCancel flag and the lastProgress field are state
 * shared between the caller's thread and the upgrade thread. Upgrade results reach the caller only
 * through the callback.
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

public class P1PrinterInfoSetter implements PrinterInfoSetter {

    /**
     * Static, so one cancel call stops an upgrade running in any instance; the worker reads it and
     * clears it at the start of each upgrade.
     */
    public static boolean isCancel = false;

    @Override
    public int setPrinterDensity(String bluetoothAddress, int density, OutputStream os, InputStream is, Callback callback) {
        // Only densities 1 to 5 reach the printer; 0 or 6 return -3 without writing anything to
        // the stream.
        if (density > 5 || density < 1) {
            return -3;
        }
        return DataSend.printerDensitySetterInstructionSend(density, os, is, callback, false);
    }

    @Override
    public int setPrinterSpeed(int speed, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerSpeedSetterInstructionSend(speed, os, is, callback, false);
    }

    @Override
    public int setLabelType(int labelType, String mLabelSize, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerLabelSetterInstructionSend(labelType, os, is, callback, false);
    }

    @Override
    public int setPositioningCalibration(int paperLocatorGear, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(paperLocatorGear, os, is, callback, false);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream os, InputStream is, Callback callback) {
        // Only mode 2 is accepted, and nothing is sent: 0 is returned without touching the
        // streams, and any other mode returns -3.
        if (printMode == 2) {
            return 0;
        }
        return -3;
    }

    @Override
    public int setPrinterAutoShutDownTime(int closingTime, OutputStream os, InputStream is, Callback callback) {
        // -3 is the same code the other unsupported setters here return; the streams are never
        // used.
        return -3;
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerLanguageSetterInstructionSend(language, os, is, callback, false);
    }

    @Override
    public int setPrinterReset(OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(os, is, callback, false);
    }

    @Override
    public int setBluetoothDistributionNetwork(String mac, String ssid, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setLabelMaterial(int labelType, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    /**
     * Last percent reported through onUpgradeProgress; each new whole percent is reported once,
     * and a percent equal to this value is skipped.
     */
    public int lastProgress;

    @Override
    public void setUpdateFirmwareRequest(final String firmwareVersionName, final String printerModel,
                                         final String firmwareType, final byte[] bytes, final String cycleRedundancyCheckValue,
                                         final OutputStream os, final InputStream is, final UpDateDeviceSoftWareCallback callback) {
        // Reset on the caller's thread before the worker starts, so a percent left from an earlier
        // upgrade cannot suppress the first report of this one.
        lastProgress = 0;
        // The upgrade blocks on stream reads and sleeps, so it runs on its own thread and this
        // method returns at once; every outcome arrives through the callback.
        Thread P1PrinterUpDateFirmwareThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // false selects the start instruction and reply checks for a firmware upgrade;
                // setMainControlPanelUpgrade passes true to select those for the main control
                // panel.
                updateFirmwareInstructionSend(false, firmwareVersionName, printerModel, firmwareType, bytes, cycleRedundancyCheckValue, os, is, callback);
            }
        };
        P1PrinterUpDateFirmwareThread.start();
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // Only sets the flag; the worker sees it before sending the start instruction or at the
        // top of each packet loop pass, and then stops without calling the callback.
        isCancel = true;
    }

    @Override
    public void setMainControlPanelUpgrade(final String firmwareVersionName, final String printerModel, final String firmwareType,
                                           final byte[] bytes, final String cycleRedundancyCheckValue, final OutputStream os, final InputStream is,
                                           final UpDateDeviceSoftWareCallback callback) {
        lastProgress = 0;
        Thread P1PrinterMainControlPanelThread = new Thread() {
            @Override
            public void run() {
                super.run();
                updateFirmwareInstructionSend(true, firmwareVersionName, printerModel, firmwareType,
                        bytes, cycleRedundancyCheckValue, os, is, callback);
            }
        };
        P1PrinterMainControlPanelThread.start();
    }

    @Override
    public void cancelMainControlPanelUpgrade() {
        isCancel = true;
    }

    public final void updateFirmwareInstructionSend(boolean isMainControlPanel, String firmwareVersionName, String printerModel, String firmwareType,
                                                    byte[] bytes, String cycleRedundancyCheckValue, OutputStream os, InputStream is, UpDateDeviceSoftWareCallback callback) {
        // Cleared here on the worker thread, so a cancel requested before this line runs is
        // discarded.
        isCancel = false;
        // Each failed check reports code 4 and returns before anything is written to the printer.
        if (bytes == null) {
            callback.onUpdateAbnormal(4);
            return;
        }
        byte[] firmwareStartInstructions = DataGenerator.generateUpdateFirmwareInstruction(isMainControlPanel, firmwareVersionName);
        if (firmwareStartInstructions == null) {
            callback.onUpdateAbnormal(4);
            return;
        }
        if (cycleRedundancyCheckValue == null || cycleRedundancyCheckValue.isEmpty()) {
            callback.onUpdateAbnormal(4);
            return;
        }
        verifyAndSend(isMainControlPanel, cycleRedundancyCheckValue, os, is, callback, bytes, firmwareStartInstructions);
    }

    public final void verifyAndSend(boolean isMainControlPanel, String cycleRedundancyCheckValue, OutputStream os, InputStream is,
                                    UpDateDeviceSoftWareCallback callback, byte[] bytes, byte[] firmwareStartInstructions) {
        // A cancel after the checks but before the start instruction ends quietly: the status flag
        // is re-enabled and no callback is made.
        if (isCancel) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
        byte[] firmwareStartReplyData = DataSend.updateDeviceSoftwareVersionInstructionSend(firmwareStartInstructions, os, is);
        // The reply is matched against two expected frames: variant 0 means the printer accepts
        // the upgrade, variant 1 leads to code 5, and any other reply gives code 6.
        boolean isAllowUpdateFirmware = DataCheck.isContainData(firmwareStartReplyData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, isMainControlPanel));
        if (isAllowUpdateFirmware) {
            // The start reply buffer is passed on and reused for every later read, so its length
            // bounds each reply read into it.
            transferFirmware(cycleRedundancyCheckValue, os, is, callback, bytes, firmwareStartReplyData);
        } else if (DataCheck.isContainData(firmwareStartReplyData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, isMainControlPanel))) {
            callback.onUpdateAbnormal(5);
            PrinterStatusFlag.getInstance().setEnabled(true);
        } else {
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    public final void transferFirmware(String cycleRedundancyCheckValue, OutputStream os, InputStream is, UpDateDeviceSoftWareCallback callback, byte[] bytes, byte[] firmwareStartReplyData) {
        int dataLength = bytes.length;
        // The firmware's CRC is computed locally and compared, ignoring case, with the caller's
        // string; a mismatch reports 4 before any data is sent.
        String generateCycleRedundancyCheckValue = DataGenerator.generateCyclicRedundancyCheckValue(bytes);
        if (!cycleRedundancyCheckValue.equalsIgnoreCase(generateCycleRedundancyCheckValue)) {
            callback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
        // Clear buffer
        try{
            // Discards stale input, then polls up to 100 times at 50 ms, about 5 seconds, for the
            // printer's next frame.
            DataSend.clearStream(is, firmwareStartReplyData);
            boolean suc = false;
            for (int k = 0; k < 100; k++) {
                if (is.available() > 0) {
                    suc = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // If no byte arrives in that time, execution falls through to the code 6 report after
            // this block.
            if (suc){
                is.read(firmwareStartReplyData);
                LogFileUtils.e("P1PrinterInfoSetter", "SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(firmwareStartReplyData));
                // The printer must answer with the CRC OK frame before the expected CRC is sent to
                // it; any other reply reports 4.
                if (!DataCheck.isContainData(firmwareStartReplyData, DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_REPLY_OK))) {
                    callback.onUpdateAbnormal(4);
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    return;
                }
                DataSend.clearStream(is, firmwareStartReplyData);
                // The caller's CRC string, already shown equal to the computed one, is turned into
                // an instruction for the printer.
                byte[] dataSendHexByte = DataGenerator.generateCyclicRedundancyCheckSendInstruction(cycleRedundancyCheckValue);
                os.write(dataSendHexByte);
                //for log
                String hex3 = ByteUtil.toHexLog(dataSendHexByte);
                LogFileUtils.e("P1PrinterInfoSetter", "SDK-P1固件升级—发送数据:" + hex3);
                DataSend.clearStream(is, firmwareStartReplyData);
                boolean success = false;
                for (int i = 0; i < 100; i++) {
                    if (is.available() > 0) {
                        success = true;
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // This reply is the printer's first data request, and checkReply parses it on the
                // first loop pass.
                if (success) {
                    is.read(firmwareStartReplyData);
                    //for log
                    LogFileUtils.e("P1PrinterInfoSetter", "SDK-P1固件升级-接收数据:" + ByteUtil.toHexLog(firmwareStartReplyData));
                    int result;
                    // 1 finished, 3 no or bad reply, 4 transfer failed; anything else keeps sending
                    int resultTemp = 0;
                    //start send
                    while (true) {
                        // Cancel ends the loop with result 2, which leads to no callback at all;
                        // only the status flag is re-enabled.
                        if (isCancel) {
                            result = 2;
                            break;
                        }

                        // checkReply returns 0 for a valid request, 1 when the counted bytes cover
                        // the whole firmware, and -1 for a malformed frame, which ends the loop as
                        // result 3.
                        int receiveCheckResult = checkReply(firmwareStartReplyData, dataLength, callback);
                        if (receiveCheckResult == 0) {
                            // Send the packet the printer asked for
                            List sendList = DataGenerator.generateSendInstructionWithCrc(firmwareStartReplyData, 0, bytes, dataLength);
                            int size = sendList.size();
                            byte[] sendData = new byte[size];
                            for (int k = 0; k < size; k++) {
                                sendData[k] = (Byte) sendList.get(k);
                            }
                            DataSend.clearStream(is, firmwareStartReplyData);
                            os.write(sendData);
                            //for log
                            LogFileUtils.e("P1PrinterInfoSetter", "SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(sendData));
                            boolean replied = false;
                            for (int i = 0; i < 100; i++) {
                                if (is.available() > 0) {
                                    replied = true;
                                    break;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (replied) {
                                // The next request frame must reach 13 bytes, the size checkReply
                                // reads; a shorter read ends the loop as result 3, otherwise the
                                // buffer holds the next request for the next pass.
                                if (readReply(is, firmwareStartReplyData, 13) < 13) {
                                    resultTemp = 3;
                                }
                                LogFileUtils.e("P1PrinterInfoSetter", "SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(sendData));
                            } else {
                                resultTemp = 3;
                            }
                        } else if (receiveCheckResult == 1) {
                            // All data transferred, send the closing instruction
                            List sendList = DataGenerator.generateSendInstructionWithCrc(firmwareStartReplyData, 1, bytes, dataLength);
                            int size = sendList.size();
                            byte[] sendData = new byte[size];
                            for (int k = 0; k < size; k++) {
                                sendData[k] = (Byte) sendList.get(k);
                            }
                            DataSend.clearStream(is, firmwareStartReplyData);
                            os.write(sendData);
                            boolean replied = false;
                            for (int i = 0; i < 100; i++) {
                                if (is.available() > 0) {
                                    replied = true;
                                    break;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (replied) {
                                is.read(firmwareStartReplyData);
                                // A RETRY frame here is answered with the SEND frame and counts as
                                // a finished upgrade, and a FAIL frame ends as result 4. Any other
                                // reply leaves resultTemp at 0, so the loop passes the new buffer
                                // to checkReply again.
                                if (DataCheck.isContainData(firmwareStartReplyData, DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_REPLY_RETRY))) {
                                    DataSend.clearStream(is, firmwareStartReplyData);
                                    os.write(DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_REPLY_SEND));
                                    resultTemp = 1;
                                } else if (DataCheck.isContainData(firmwareStartReplyData, DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_REPLY_FAIL))) {
                                    resultTemp = 4;
                                }
                            } else {
                                resultTemp = 3;
                            }
                        } else {
                            resultTemp = 3;
                        }
                        if (resultTemp == 1 || resultTemp == 3 || resultTemp == 4) {
                            result = resultTemp;
                            break;
                        }
                    }
                    // Result 1 reports success, 3 reports 6, 4 reports 4, and 2 from a cancel
                    // reports nothing; the status flag is re-enabled in every case.
                    if (result == 1) {
                        callback.onUpgradeSuccess();
                    } else if (result == 3) {
                        callback.onUpdateAbnormal(6);
                    } else if (result != 2) {
                        callback.onUpdateAbnormal(4);
                    }
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    return;
                }
            }
            // Reached when the CRC OK reply or the first data request did not arrive within the
            // polling time.
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        } catch (IOException e) {
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    /**
     * Reads into buffer from offset 0 until it has at least minLength bytes, the buffer is full or
     * the stream ends. It sleeps 50 ms only on passes with nothing available and gives up after
     * 100 passes, then returns the count. A buffer shorter than minLength therefore always yields
     * fewer than minLength bytes. Example: chunks of 8 and 5 bytes give 13 after two reads.
     */
    static int readReply(InputStream is, byte[] buffer, int minLength) throws IOException {
        int total = 0;
        for (int t = 0; total < minLength && total < buffer.length && t < 100; t++) {
            if (is.available() > 0) {
                int n = is.read(buffer, total, buffer.length - total);
                if (n < 0) {
                    break;
                }
                total += n;
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return total;
    }

    /**
     * Parses a request frame; value needs at least 13 bytes, since indexes 0 to 12 are read.
     */
    public final int checkReply(byte[] value, int length, UpDateDeviceSoftWareCallback callback) {
        // Bytes 2 to 6 are the part of the frame that its check value covers.
        byte[] temp = new byte[5];
        temp[0] = value[2];
        temp[1] = value[3];
        temp[2] = value[4];
        temp[3] = value[5];
        temp[4] = value[6];
        byte[] serialBytes = DataGenerator.generateCyclicRedundancyCheckInstruction(temp);

        // A valid frame starts 0x55 0x55 0x9A, ends 0xAA 0xAA, and holds in bytes 7 to 10 the
        // first four bytes generated from bytes 2 to 6; anything else returns -1.
        if (value[0] != (byte) 0x55 || value[1] != (byte) 0x55 || value[2] != (byte) 0x9A ||
                value[11] != (byte) 0xAA || value[12] != (byte) 0xAA ||
                value[7] != serialBytes[0] || value[8] != serialBytes[1] ||
                value[9] != serialBytes[2] || value[10] != serialBytes[3]) {
            return -1;
        }

        // Bytes 3 and 4 form a count, high byte first, and each unit counts as 200 bytes of
        // firmware. Example: 0x00 0x32 is 50, so 10000 bytes; with a 40000-byte firmware, progress
        // is 0.25 and percent is 25.
        int dataLength = ByteUtil.byte2int(value[3]) * 256 + ByteUtil.byte2int(value[4]);
        int receiveDataLength = dataLength * 200;
        double progress = receiveDataLength / (double) length;
        DecimalFormat df1 = new DecimalFormat("#.00");
        df1.format(progress);
        int percent = (int) (progress * 100);
        // Progress is reported only when the whole percent changes, so several packets within one
        // percent produce a single callback.
        if (lastProgress != percent) {
            lastProgress = percent;
            callback.onUpgradeProgress(String.valueOf(percent));
        }
        // Once the counted bytes reach the firmware length, 1 tells the caller to send the closing
        // instruction; with 40000 bytes that happens at a count of 200. This check follows the
        // progress report, so 100 is reported before the closing step.
        if (receiveDataLength >= length) {
            return 1;
        }
        return 0;
    }
}
