/*
 * Applies printer settings and runs firmware upgrades over a pair of byte streams for one printer
 * family. Each setter checks its argument, sometimes against the software or hardware version. It
 * returns -3 when the value is rejected; otherwise it hands the value to a DataSend instruction
 * sender and passes back that sender's result. A firmware upgrade runs on its own thread:
 * setUpdateFirmwareRequest resets progress, the thread calls checkAndStartUpdate to gate on the
 * version sets, and dispatchUpdate then picks a CRC-verified path for software 2.0 and above or a
 * BBC path below it. Both paths send a packet, read a progress reply and repeat, share the
 * lastProgress field and the static cancelRequested flag, and re-enable PrinterStatusFlag in each
 * outcome branch.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;

/**
 * PrinterInfo setter implementation for D11 printers, including firmware upgrade.
 */
public class PrinterInfoSetterImpl4 implements PrinterInfoSetter {
    /**
     * Log tag passed to PrintLog by the CRC upgrade path and its progress check.
     */
    private final static String TAG = "D11PrinterInfoSetter";

    /**
     * Accepts a density of at most 3, with a lower bound set by the software version string: 3.0
     * or higher allows -2 to 3, and anything lower allows 1 to 3. For example, "2.5" with density
     * 0 returns -3, while "3.1" with density 0 is sent. The upper bound is checked first, so a
     * density of 4 returns -3 without parsing the version; a non-numeric version string throws
     * NumberFormatException from Double.parseDouble.
     */
    @Override
    public int setPrinterDensity(String printerSoftwareVersion, int density, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (density > 3) {
            return -3;
        }
        if (Double.parseDouble(printerSoftwareVersion) >= 3.0){
            if ((density >= -2)){
                // 发送设置打印浓度指令测试功能
                return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
            }else {
                return -3;
            }
        }else {
            if ((density >= 1)){
                // 发送设置打印浓度指令测试功能
                return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, callback, true);
            }else {
                return -3;
            }
        }
    }

    /**
     * Only speeds 1 to 3 reach the printer; any other value returns -3 before anything is written.
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (speed > 3 || speed < 1) {
            return -3;
        }

        // 发送设置打印速度指令测试功能
        return DataSend.printerSpeedSetterInstructionSend(speed, outputStream, inputStream, callback, true);
    }

    /**
     * Mode 1 is reported as success (0) without sending any bytes; every other mode returns -3.
     */
    @Override
    public int setPrintMode(int printModel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (printModel == 1) {
            return 0;
        } else {
            return -3;
        }
    }

    /**
     * Only label types 1 and 5 are accepted; other types return -3 without touching
     * PrinterStatusFlag. The version gates read the shared JCPrinter.printerInfo rather than the
     * printerSoftwareVersion argument, so that object must be filled in before this is called.
     * Every path for types 1 and 5 sets PrinterStatusFlag enabled before returning, whether or not
     * an instruction was sent.
     */
    @Override
    public int setLabelType(int type, String printerSoftwareVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (type == 1 || type == 5) {
            if (type == 5) {
                // Type 5 needs hardware version number 2 or higher and software version 1.1 or
                // higher. For example, software "1.0" lands in the inner else and returns -3,
                // while "1.2" sends the label instruction and returns its result.
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                    if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.0) {
                        if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1) {
                            int result = DataSend.printerLabelSetterInstructionSend(type, outputStream, inputStream, callback, true);
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            return result;
                        } else {
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            return -3;
                        }
                    } else if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.0) {
                        if (Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1) {
                            int result = DataSend.printerLabelSetterInstructionSend(type, outputStream, inputStream, callback, true);
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            return result;
                        } else {
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            return -3;
                        }
                    } else {
                        PrinterStatusFlag.getInstance().setEnabled(true);
                        return -3;
                    }
                } else {
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    return -3;
                }
            } else if (type == 1) {
                // Type 1 on hardware below version 2 returns 0 and sends nothing; on hardware 2 or
                // above the label instruction is sent and its result is returned.
                if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2) {
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    return 0;
                } else {
                    if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
                        int result = DataSend.printerLabelSetterInstructionSend(type, outputStream, inputStream, callback, true);
                        PrinterStatusFlag.getInstance().setEnabled(true);
                        return result;
                    }
                }
            }

            // Send setting label type instruction test function
            return DataSend.printerLabelSetterInstructionSend(type, outputStream, inputStream, callback, true);
        } else {
            return -3;
        }
    }

    /**
     * Calibration is only offered when the numeric software version is at least 4, and only for
     * label types 1 and 5; every other combination returns -3. Unlike most senders in this class,
     * this one passes false as DataSend's last argument.
     */
    @Override
    public int setPositioningCalibration(int type, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 4) {
            if (type == 1 || type == 5) {
                // Send the label positioning calibration instruction
                return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(type, outputStream, inputStream, callback, false);
            } else {
                return -3;
            }
        } else {
            return -3;
        }
    }

    /**
     * The auto-shutdown time must be 1 to 4 inclusive; values outside that range return -3 before
     * anything is sent.
     */
    @Override
    public int setPrinterAutoShutDownTime(int autoShutDownTime, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (autoShutDownTime > 4) {
            return -3;
        } else if (autoShutDownTime < 1) {
            return -3;
        } else {
            // 发送设置打印机电机关闭时间指令测试功能
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(autoShutDownTime, outputStream, inputStream, callback, true);
        }
    }

    /**
     * Language cannot be set for this printer family: returns -3 for any value without using the
     * streams.
     */
    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Reset has no argument to check, so it forwards straight to DataSend, passing false as the
     * final flag.
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    /**
     * Network setup over Bluetooth is not offered here; returns -3 regardless of ssid and
     * password.
     */
    @Override
    public int setBluetoothDistributionNetwork(String ssid, String password, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Label material is not settable here; returns -3 for any value.
     */
    @Override
    public int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Starts the upgrade asynchronously and returns at once; results arrive only through the
     * callback, called from the worker thread. lastProgress is reset to 0 first, so the first
     * nonzero percentage is reported; a first reply that works out to 0% is not reported, because
     * it equals the reset value.
     */
    @Override
    public void setUpdateFirmwareRequest(String model, String printerSoftwareVersion, String printerHardwareVersion, byte[] bbcNum, String scrNum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        lastProgress = 0;
        Thread thread = new UpdateFirmwareThread(model,
                printerSoftwareVersion,
                printerHardwareVersion,
                bbcNum,
                scrNum,
                outputStream,
                inputStream,
                callback);
        thread.start();
    }

    /**
     * A hardware version and model found in these sets must both appear in the same set to be
     * upgraded; checkAndStartUpdate rejects a device where only one of the two values appears, or
     * where they appear in different sets. Both sets are public and mutable, so additions made
     * elsewhere change which devices pass.
     */
    public static final HashSet<String> legacyUpgradeVersions = new HashSet<>();
    public static final HashSet<String> newUpgradeVersions = new HashSet<>();

    static {
        legacyUpgradeVersions.add("3.28");
        legacyUpgradeVersions.add("3.29");

        newUpgradeVersions.add("3.62");
        newUpgradeVersions.add("3.63");
        newUpgradeVersions.add("3.64");
    }

    /**
     * Runs on the upgrade thread and first clears the static cancel flag, so a cancel issued
     * before the thread reaches this point is lost. A device passes when its hardware version and
     * model are both in the legacy set, both in the new set, or in neither set. Any other mix gets
     * onUpdateAbnormal(2) with the flag re-enabled. Example: hardware "3.28" with model "3.29"
     * passes, "3.28" with "3.62" is rejected, and "1.0" with an unlisted model passes.
     */
    public void checkAndStartUpdate(final String model,
                                    final String printerSoftwareVersion,
                                    final String printerHardwareVersion,
                                    final byte[] bbcNum, final String scrNum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        cancelRequested = false;
        if ((legacyUpgradeVersions.contains(printerHardwareVersion) && legacyUpgradeVersions.contains(model)) || (newUpgradeVersions.contains(printerHardwareVersion) && newUpgradeVersions.contains(model))) {
            dispatchUpdate(model, printerSoftwareVersion, printerHardwareVersion, bbcNum, scrNum, outputStream, inputStream, callback);
            return;
        }
        if (legacyUpgradeVersions.contains(printerHardwareVersion)
                || newUpgradeVersions.contains(printerHardwareVersion)
                || legacyUpgradeVersions.contains(model)
                || newUpgradeVersions.contains(model)) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            callback.onUpdateAbnormal(2);
            return;
        }
        dispatchUpdate(model, printerSoftwareVersion, printerHardwareVersion, bbcNum, scrNum, outputStream, inputStream, callback);
    }

    /**
     * Checks its inputs, builds the upgrade request from the model, and picks the transfer
     * protocol by software version. Each of these ends with onUpdateAbnormal(4) and the flag
     * re-enabled: a null firmware image, a null request, or, for software 2.0 and above, a null or
     * empty checksum string. Example: software "2.3" with scrNum "" fails with 4, while "1.8"
     * ignores scrNum and takes the BBC path.
     */
    public void dispatchUpdate(final String model,
                               final String printerSoftwareVersion,
                               final String printerHardwareVersion,
                               final byte[] bbcNum, final String scrNum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        if (bbcNum == null) {
            callback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
        byte[] sendData = DataGenerator.generateUpdateFirmwareInstruction(false, model);
        if (sendData == null) {
            callback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
        // The version is parsed as a double, so "2.0" and "2.00" both select the CRC path. A
        // non-numeric version throws NumberFormatException on the upgrade thread, and no handler
        // in this class catches it, so the thread ends without a callback.
        if (Double.parseDouble(printerSoftwareVersion) >= 2.0) {
            if (scrNum == null || scrNum.isEmpty()) {
                callback.onUpdateAbnormal(4);
                PrinterStatusFlag.getInstance().setEnabled(true);
                return;
            }
            sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck(scrNum, outputStream, inputStream, callback, bbcNum, sendData);
        } else {
            sendUpdateDeviceSoftWareDate(outputStream, inputStream, callback, bbcNum, sendData);
        }
    }

    // Starts the firmware upgrade verified by CRC
    public void sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck(String scrNum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] bbcNum, byte[] sendData) {
        // A pending cancel returns here, before anything is written. Otherwise the upgrade request
        // is sent and the reply is matched against two expected patterns: index 0 starts the
        // transfer, index 1 reports 5, and anything else reports 6.
        if (cancelRequested) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
        byte[] receiveData = DataSend.updateDeviceSoftwareVersionInstructionSend(sendData, outputStream, inputStream);
        if (DataCheck.isContainData(receiveData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            // Only the CRC path disables the status flag, and only for the length of the transfer;
            // each outcome branch of updateFirmwareRequestProcessingWithCRC turns it back on.
            PrinterStatusFlag.getInstance().setEnabled(false);
            updateFirmwareRequestProcessingWithCRC(scrNum, outputStream, inputStream, callback, bbcNum, receiveData);
        }else if (DataCheck.isContainData(receiveData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            callback.onUpdateAbnormal(5);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }else {
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    /**
     * Last percentage sent to onUpgradeProgress; both progress checks compare against it, so a
     * percentage is reported only when it changes. As an instance field, it is shared by every
     * upgrade run on the same object.
     */
    public int lastProgress;
    /**
     * Static, so a cancel through any instance stops the loops of all upgrades in the process. The
     * loops test it once per packet, before writing, so a cancel takes effect at the next packet
     * rather than during a write.
     */
    public static boolean cancelRequested = false;

    /**
     * Worker thread that carries the upgrade arguments. As an inner class, it calls
     * checkAndStartUpdate on the enclosing instance, so that instance's lastProgress is the one
     * updated and reported.
     */
    public class UpdateFirmwareThread extends Thread {
        public final String model;
        public final String printerSoftwareVersion;
        public final String printerHardwareVersion;
        public final byte[] bbcNum;
        public final String scrNum;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback callback;

        public UpdateFirmwareThread(String model,
                                    String printerSoftwareVersion,
                                    String printerHardwareVersion,
                                    byte[] bbcNum, String scrNum,
                                    OutputStream outputStream,
                                    InputStream inputStream,
                                    UpDateDeviceSoftWareCallback callback) {
            this.model = model;
            this.printerSoftwareVersion = printerSoftwareVersion;
            this.printerHardwareVersion = printerHardwareVersion;
            this.bbcNum = bbcNum;
            this.scrNum = scrNum;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Thread.run with no Runnable target does nothing, so this call has no effect before
            // the upgrade starts.
            super.run();
            checkAndStartUpdate(model,
                    printerSoftwareVersion,
                    printerHardwareVersion,
                    bbcNum,
                    scrNum,
                    outputStream,
                    inputStream,
                    callback);
        }
    }

    /**
     * Drives the CRC-verified transfer. It first recomputes the checksum of bbcNum and compares it
     * with scrNum ignoring case, reporting 4 on a mismatch. It then waits for a handshake
     * acknowledgement, sends the checksum instruction built from scrNum, waits for the first
     * progress reply, and enters a loop of one packet out and one reply in. receiveData is the
     * buffer returned by the initial request and is reused for every read.
     */
    public void updateFirmwareRequestProcessingWithCRC(String scrNum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] bbcNum, byte[] receiveData) {
        int check = 0;
        boolean positive;
        // Image length in bytes: the denominator of the progress percentage, and the count at
        // which the printer's acknowledged total means all data has been sent.
        int combineLength = bbcNum.length;

        if (!scrNum.equalsIgnoreCase(DataGenerator.generateCyclicRedundancyCheckValue(bbcNum))) {
            callback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
        try {
            DataSend.clearStream(inputStream, receiveData);
            // Up to 100 polls of available() with a 50 ms sleep between them, about 5 seconds,
            // before the reply counts as missing and 6 is reported. An interrupt during a sleep is
            // printed and polling carries on, so interrupting the thread does not stop the
            // upgrade.
            for (int i = 0; i < 100; i++) {
                positive = inputStream.available() > 0;
                if (positive) {
                    check = 1;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (check == 1) {
                // A single read fills at most the buffer length and may return fewer bytes; the
                // rest of the buffer keeps its earlier contents.
                inputStream.read(receiveData);
                PrintLog.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveData));
                check = 0;
                // Only a reply containing the CRC handshake acknowledgement moves on to the
                // checksum instruction; anything else reports 6.
                if (DataCheck.isContainData(receiveData, DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_HANDSHAKE_ACK))) {
                    DataSend.clearStream(inputStream, receiveData);
                    byte[] data = DataGenerator.generateCyclicRedundancyCheckSendInstruction(scrNum);
                    outputStream.write(data);
                    PrintLog.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(data));
                    DataSend.clearStream(inputStream, receiveData);
                    for (int i = 0; i < 100; i++) {
                        positive = inputStream.available() > 0;
                        if (positive) {
                            check = 1;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (check == 1) {
                        inputStream.read(receiveData);
                        PrintLog.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveData));
                        check = 0;
                        // check: 1 upgrade finished, 2 cancelled, 3 no or invalid response, 4 printer reported an error
                        while (true) {

                            // Cancel is checked before each packet; a cancelled upgrade ends with
                            // check 2, which re-enables the flag but calls no callback.
                            if (cancelRequested) {
                                check = 2;
                                break;
                            }

                            // The latest reply decides the next packet: 0 sends the next chunk in
                            // mode 0, 1 means the whole image has been acknowledged so the closing
                            // packet is sent in mode 1, and -1 means the frame failed validation,
                            // ending with check 3.
                            int result = checkCrcProgressResponse(receiveData, combineLength, callback);

                            if (result != 0) {
                                if (result != 1) {
                                    check = 3;
                                    break;
                                }
                                List<Byte> list = DataGenerator.generateSendInstructionWithCrc(receiveData, 1, bbcNum, combineLength);
                                // The generator returns a List<Byte>, which is unboxed into a byte
                                // array because OutputStream.write takes byte[].
                                data = new byte[list.size()];
                                for (int i = 0; i < data.length; i++) {
                                    data[i] = list.get(i);
                                }
                                DataSend.clearStream(inputStream, receiveData);
                                outputStream.write(data);
                                PrintLog.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(data));
                            } else {
                                List<Byte> list = DataGenerator.generateSendInstructionWithCrc(receiveData, 0, bbcNum, combineLength);
                                data = new byte[list.size()];
                                for (int i = 0; i < data.length; i++) {
                                    data[i] = list.get(i);
                                }
                                DataSend.clearStream(inputStream, receiveData);
                                outputStream.write(data);
                                PrintLog.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(data));
                            }

                            // Each packet gets the same 5-second wait for a reply; silence ends
                            // the loop with check 3.
                            positive = false;
                            for (int i = 0; i < 100; ++i) {
                                positive = inputStream.available() > 0;
                                if (positive) {
                                    break;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!positive) {
                                check = 3;
                                break;
                            }

                            // A progress reply must be at least 13 bytes because
                            // checkCrcProgressResponse reads indices 0 to 12. The reply to the
                            // closing packet needs only 1 byte, since it is searched for a marker
                            // rather than parsed. If readReply returns fewer bytes than needed,
                            // the loop ends with check 3.
                            int minLength = result == 0 ? 13 : 1;
                            if (P1PrinterInfoSetter.readReply(inputStream, receiveData, minLength) < minLength) {
                                check = 3;
                                break;
                            }
                            PrintLog.log(TAG, "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveData));
                            // After the closing packet, CRC_READY is answered with CRC_START and
                            // counts as success, and CRC_ERROR ends with check 4. A reply with
                            // neither marker falls through; the next pass parses it as a progress
                            // frame, which ends with check 3 unless the reply passes validation as
                            // one.
                            if (result == 1) {
                                if (DataCheck.isContainData(receiveData, DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_READY))) {
                                    DataSend.clearStream(inputStream, receiveData);
                                    outputStream.write(DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_START));
                                    check = 1;
                                    break;
                                }
                                if (DataCheck.isContainData(receiveData, DataGenerator.generateCyclicRedundancyCheck(ProtocolConstants.CRC_ERROR))) {
                                    check = 4;
                                    break;
                                }
                            }

                        }
                        // Success calls onUpgradeSuccess, cancel is silent, a missing or invalid
                        // reply reports 6, and a printer-reported error reports 4; all four
                        // re-enable the status flag.
                        if (check == 1) {
                            callback.onUpgradeSuccess();
                            PrinterStatusFlag.getInstance().setEnabled(true);
                        } else if (check == 2) {
                            PrinterStatusFlag.getInstance().setEnabled(true);
                        } else if (check == 3) {
                            callback.onUpdateAbnormal(6);
                            PrinterStatusFlag.getInstance().setEnabled(true);
                        } else {
                            callback.onUpdateAbnormal(4);
                            PrinterStatusFlag.getInstance().setEnabled(true);
                        }
                    } else {
                        callback.onUpdateAbnormal(6);
                        PrinterStatusFlag.getInstance().setEnabled(true);
                    }
                } else {
                    callback.onUpdateAbnormal(6);
                    PrinterStatusFlag.getInstance().setEnabled(true);
                }
            } else {
                callback.onUpdateAbnormal(6);
                PrinterStatusFlag.getInstance().setEnabled(true);
            }
        } catch (IOException e) {
            // Any IOException or other Exception during the transfer, including one thrown from
            // onUpgradeProgress, is printed and reported as 6 with the flag re-enabled.
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    // Returns 0 when more data is to be sent, 1 when all data has been sent, -1 for an invalid response
    public int checkCrcProgressResponse(byte[] receiveData, int combineLength, UpDateDeviceSoftWareCallback callback) {
        // Validates a 13-byte progress frame: fixed values at indices 0, 1, 2, 11 and 12, and a
        // 4-byte check at indices 7 to 10 that must equal the value the generator computes from
        // bytes 2 to 6. Bytes 3 and 4 form a big-endian count in units of 200 bytes. Example: 0x00
        // and 0x05 give 5 × 200 = 1000 bytes; with a 4000-byte image the fraction is 0.25, 25 is
        // reported if it differs from lastProgress, and 0 is returned because 1000 is below 4000.
        byte[] temp = new byte[5];
        temp[0] = receiveData[2];
        temp[1] = receiveData[3];
        temp[2] = receiveData[4];
        temp[3] = receiveData[5];
        temp[4] = receiveData[6];
        byte[] expected = DataGenerator.generateCyclicRedundancyCheckInstruction(temp);
        // A buffer shorter than 13 bytes throws ArrayIndexOutOfBoundsException, which the caller's
        // catch reports as 6.
        if (receiveData[0] == 85 && receiveData[1] == 85 && receiveData[2] == -102 && receiveData[11] == -86 && receiveData[12] == -86 && receiveData[7] == expected[0] && receiveData[8] == expected[1] && receiveData[9] == expected[2] && receiveData[10] == expected[3]) {
            int lengthResponse = (ByteUtil.byte2int(receiveData[3]) * 256 + ByteUtil.byte2int(receiveData[4])) * 200;
            // An empty image makes combineLength 0. The division then yields Infinity or NaN
            // instead of throwing, and the method returns 1 at once because no count is below 0.
            double fraction = (double) lengthResponse / combineLength;
            new DecimalFormat("#.00").format(fraction);
            // The percentage is truncated, so 0.999 gives 99. Because the count grows in 200-byte
            // steps, the final report can exceed 100: with a 1050-byte image, a count of 6 gives
            // 1200 bytes and reports "114".
            int result = (int) (fraction * 100);
            if (lastProgress != result) {
                lastProgress = result;
                callback.onUpgradeProgress(String.valueOf(result));
            }

            if (lengthResponse < combineLength) {
                PrintLog.log(TAG, "updateFirmwareRequestProcessingWithCRC", "result:0");
                return 0;
            }
            PrintLog.log(TAG, "updateFirmwareRequestProcessingWithCRC", "result:1");
            return 1;
        }
        PrintLog.log(TAG, "updateFirmwareRequestProcessingWithCRC", "result:-1");
        return -1;
    }

    /**
     * Only sets the static flag; a running loop sees it before its next packet and stops without
     * calling any callback.
     */
    @Override
    public void cancelUpdateFirmwareRequest() {
        cancelRequested = true;
    }

    /**
     * Main control panel upgrade is not offered for this family: the callback gets
     * onUpdateAbnormal(2) at once on the caller's thread, and PrinterStatusFlag is left unchanged.
     */
    @Override
    public void setMainControlPanelUpgrade(String model,
                                           String printerSWV,
                                           String printerHWV,
                                           byte[] bbcData,
                                           String scrKey,
                                           OutputStream os,
                                           InputStream is,
                                           UpDateDeviceSoftWareCallback callback) {
        callback.onUpdateAbnormal(2);
    }

    /**
     * No main control panel upgrade can run here, so there is nothing to stop.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {

    }


    /**
     * Returns the index in oSrc where oDst is found, or -1 when either array is null or empty or
     * nothing matches. A start index is tried only when its byte equals oDst[0] and i +
     * oDst.length is less than oSrc.length; the remaining bytes are then compared one by one until
     * a mismatch.
     */
    public int indexOfSequence(byte[] oSrc, byte[] oDst) {
        if ((oSrc == null) || (oDst == null) || (oSrc.length == 0) || (oDst.length == 0)) {
            return (-1);
        }
        int nSrcLen = oSrc.length;
        for (int i = 0; i < nSrcLen; i++) {
            if (oSrc[i] != oDst[0] || i + oDst.length >= nSrcLen) {
                continue;
            }

            int j = 1;
            while (j < oDst.length && oSrc[i + j] == oDst[j]) {
                j++;
            }

            if (j == oDst.length)
                return i;
        }
        return (-1);
    }


    /**
     * BBC-path counterpart of the CRC sender: a pending cancel returns before writing, a request
     * reply matching pattern 0 starts the transfer, pattern 1 reports 5, and anything else reports
     * 6. Unlike the CRC path, it does not disable PrinterStatusFlag before the transfer.
     */
    public final void sendUpdateDeviceSoftWareDate(final OutputStream os,
                                                   final InputStream is,
                                                   final UpDateDeviceSoftWareCallback callback,
                                                   final byte[] bbcData,
                                                   final byte[] sendData) {
        if (cancelRequested) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }

        final byte[] receiveData = DataSend.updateDeviceSoftwareVersionInstructionSend(sendData, os, is);
        if (DataCheck.isContainData(receiveData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            updateFirmwareRequestProcessing(os, is, callback, bbcData, receiveData);
        } else if (DataCheck.isContainData(receiveData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            callback.onUpdateAbnormal(5);
            PrinterStatusFlag.getInstance().setEnabled(true);
        } else {
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }


    /**
     * Drives the BBC transfer with the same packet-and-reply loop as the CRC path, but with no
     * checksum pre-check or handshake: after one 5-second wait for the first progress reply, it
     * goes straight into the loop. Only IOException is caught here, so other exceptions escape to
     * the upgrade thread.
     */
    public final void updateFirmwareRequestProcessing(final OutputStream os,
                                                      final InputStream is,
                                                      final UpDateDeviceSoftWareCallback callback,
                                                      final byte[] bbcData,
                                                      final byte[] receiveData) {
        boolean isHaveData = false;
        int check = 0;
        final int combineLength = bbcData.length;

        try {
            DataSend.clearStream(is, receiveData);
            for (int i = 0; i < 100; i++) {
                isHaveData = is.available() > 0;
                if (isHaveData) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //There is a reception
            if (isHaveData) {
                // The first reply is read into the request buffer and parsed as a progress frame
                // on the loop's first pass.
                is.read(receiveData);
                // check: 1 upgrade finished, 2 cancelled, 3 no or invalid response, 4 printer reported an error
                while (true) {

                    if (cancelRequested) {
                        check = 2;
                        break;
                    }

                    // 0 sends the next chunk in mode 0, 1 sends the closing packet in mode 1, and
                    // -1 ends the loop with check 3.
                    int result = checkBbcProgressResponse(receiveData, combineLength, callback);

                    if (result != 0) {
                        if (result != 1) {
                            check = 3;
                            break;
                        }
                        List<Byte> list = DataGenerator.generateSendInstructionWithBbc(receiveData, 1, bbcData, combineLength);
                        final byte[] temp = new byte[list.size()];
                        for (int i = 0; i < temp.length; i++) {
                            temp[i] = list.get(i);
                        }
                        DataSend.clearStream(is, receiveData);
                        os.write(temp);
                    } else {
                        List<Byte> list = DataGenerator.generateSendInstructionWithBbc(receiveData, 0, bbcData, combineLength);
                        final byte[] temp = new byte[list.size()];
                        for (int i = 0; i < temp.length; i++) {
                            temp[i] = list.get(i);
                        }
                        DataSend.clearStream(is, receiveData);
                        os.write(temp);
                    }

                    isHaveData = false;
                    for (int i = 0; i < 100; ++i) {
                        isHaveData = is.available() > 0;
                        if (isHaveData) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!isHaveData) {
                        check = 3;
                        break;
                    }

                    // 10 bytes cover a full progress frame, matching indices 0 to 9 read by
                    // checkBbcProgressResponse; 1 byte is enough for the closing reply, which is
                    // only searched for a marker.
                    int minLength = result == 0 ? 10 : 1;
                    if (P1PrinterInfoSetter.readReply(is, receiveData, minLength) < minLength) {
                        check = 3;
                        break;
                    }
                    if (result == 1) {
                        // A closing reply with neither BBC_COMPLETE nor BBC_ERROR is parsed again
                        // as a progress frame on the next pass.
                        if (DataCheck.isContainData(receiveData, ProtocolConstants.BBC_COMPLETE)) {
                            check = 1;
                            break;
                        }
                        if (DataCheck.isContainData(receiveData, ProtocolConstants.BBC_ERROR)) {
                            check = 4;
                            break;
                        }
                    }
                }
                // Unlike the CRC path, a printer-reported error (check 4) is not reported
                // separately: it falls into the else branch and reports 6, the same as a timeout.
                if (check == 1) {
                    callback.onUpgradeSuccess();
                    PrinterStatusFlag.getInstance().setEnabled(true);
                } else if (check == 2) {
                    PrinterStatusFlag.getInstance().setEnabled(true);
                } else {
                    callback.onUpdateAbnormal(6);
                    PrinterStatusFlag.getInstance().setEnabled(true);
                }
            } else {
                callback.onUpdateAbnormal(6);
                PrinterStatusFlag.getInstance().setEnabled(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    // Returns 0 when more data is to be sent, 1 when all data has been sent, -1 for an invalid response
    public final int checkBbcProgressResponse(byte[] receiveData, int combineLength, UpDateDeviceSoftWareCallback callback) {
        // Validates a 10-byte progress frame: fixed values at indices 0, 1, 2, 8 and 9, and byte 7
        // equal to the XOR of bytes 2 to 6. Progress is derived as in the CRC check: for example,
        // count bytes 0x01 and 0x00 give 256 × 200 = 51200 bytes, which is 50% of a 102400-byte
        // image, so 0 is returned and the next chunk follows.
        if (receiveData[0] == 85 && receiveData[1] == 85 && receiveData[2] == -102 && receiveData[8] == -86 && receiveData[9] == -86 && receiveData[7] == (receiveData[2] ^ receiveData[3] ^ receiveData[4] ^ receiveData[5] ^ receiveData[6])) {
            int lengthResponse = (ByteUtil.byte2int(receiveData[3]) * 256 + ByteUtil.byte2int(receiveData[4])) * 200;
            double fraction = (double) lengthResponse / combineLength;
            new DecimalFormat("#.00").format(fraction);
            int result = (int) (fraction * 100);
            if (lastProgress != result) {
                lastProgress = result;
                callback.onUpgradeProgress(String.valueOf(result));
            }

            if (lengthResponse < combineLength) {
                return 0;
            }
            return 1;
        }
        return -1;
    }
}
