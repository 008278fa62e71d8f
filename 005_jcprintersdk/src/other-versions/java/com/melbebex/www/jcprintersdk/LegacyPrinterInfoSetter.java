/*
 * Implements printer settings and firmware upload for the printers this class serves. Setters
 * either return -3 for rejected or unsupported input, or hand the value to a DataSend call that
 * writes to the output stream and reads the reply. A firmware update runs on a
 * FirmwareUpdateThread, which picks a checksum scheme from the software version string. Below 2.0,
 * frames carry an XOR check (handshakeUpdate, sendFirmwarePackets, checkFirmwareAck); otherwise
 * they carry a CRC (startUpdateHandshake, sendFirmwareWithCrc, checkFirmwareCrcAck). In both
 * schemes each printer ACK frame is checked, turned into a progress report and answered with the
 * next packet until its count covers the binary. The static cancel flag is polled on each loop
 * pass, and results reach the GlobalCallback as OnFirmwareUpgrade codes.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnFirmwareUpgrade;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.List;

/**
 * printerLevel, set once by the constructor, gates the setLabelType range checks (below 2) and the
 * two voice setters (0 rejects). uploadProgress holds the last percent sent to the callback so a
 * repeated value is not reported twice. The static cancel flag is shared by every instance and
 * read by whichever upload loop is running.
 */
public class LegacyPrinterInfoSetter implements PrinterInfoSetter {

    /**
     * Printer level.
     */
    public int printerLevel;
    /**
     * Last reported firmware upload progress.
     */
    public int uploadProgress;
    /**
     * Set when the firmware update has been cancelled.
     */
    public static boolean currentUpdateStatusIsCancel = false;

    public LegacyPrinterInfoSetter(int level) {
        printerLevel = level;
    }

    @Override
    public int setPrinterDensity(String macAddress, int densityValue, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int statue = 0;
        // Density must lie in 1..5; 0 or 6 returns -3 without touching the streams, and the
        // callback argument is not used.
        if (densityValue > 5 || densityValue < 1) {
            statue = -3;
            return statue;
        }
        return DataSend.printerDensitySetterInstructionSend(densityValue, outputStream, inputStream);
    }

    @Override
    public int setPrinterSpeed(int speedValue, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Speed is not supported here: every value gets -3, the same code the other setters use
        // for rejected input.
        return -3;
    }

    @Override
    public int setLabelType(int labelType, String softVersion, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int statue = 0;
        // Range checks apply only below level 2; at level 2 or above any labelType, even 0 or 9,
        // goes straight to DataSend.
        if (printerLevel < 2) {
            // Type 4 is rejected, so together with the bounds below, the accepted set is 1, 2, 3
            // and 5.
            if (labelType == 4) {
                statue = -3;
                return statue;
            }
            if (labelType > 5) {
                //Beyond The Maximum Value Range
                statue = -3;
                return statue;
            }
            if (labelType < 1) {
                //Beyond The Minimum Range Of Values
                statue = -3;
                return statue;
            }
            if (labelType == 5) {
                // Type 5 also needs software version 2.01 or higher: "2.0" parses to 2.0 and is
                // rejected, while "2.01" passes. A softVersion that is not a number makes
                // parseDouble throw NumberFormatException, but it is parsed only for type 5.
                if (Double.parseDouble(softVersion) < 2.01) {
                    statue = -3;
                    return statue;
                }
            }
        }
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inputStream);
    }

    @Override
    public int setLabelMaterial(int material, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Material is not supported; every input gets -3.
        return -3;
    }

    @Override
    public int setPositioningCalibration(int calibrationMethod, OutputStream outputStream, InputStream inputStream, Callback callback) {
        /**
         * Available from printer software version 1.14.
         */
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 1.14) {
            return -3;
        }
        // The version comes from the static OldPrinter.sPrinterInfo rather than an argument, so it
        // must describe the connected printer before this call. Version 1.13 returns -3, while
        // 1.14 sends calibrationMethod unchecked.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(calibrationMethod, outputStream, inputStream);
    }

    @Override
    public int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        /**
         * Only mode 1 is accepted.
         */
        if (mode == 1) {
            // Nothing is written to the printer; mode 1 just reports 0.
            return 0;
        }
        return -3;
    }

    @Override
    public int setPrinterAutoShutDownTime(int shutdownTimeValue, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int statue = 0;
        // Auto shutdown accepts 1..4 only; any other value returns -3 before any I/O.
        if (shutdownTimeValue > 4 || shutdownTimeValue < 1) {
            statue = -3;
            return statue;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(shutdownTimeValue, outputStream, inputStream);
    }

    @Override
    public int setPrinterLanguage(int languageCode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The language code is passed on without any range check.
        return DataSend.printerLanguageSetterInstructionSend(languageCode, outputStream, inputStream);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream);
    }

    @Override
    public void setUpdateFirmwareRequest(final String mac, final String softwareVersion, final String firmwareName, final byte[] fullContentBin, final String key, final OutputStream outputStream, final InputStream inputStream, final GlobalCallback callback) {
        // Progress is reset before the thread starts, so a percent reached by an earlier upload
        // does not hide the same value in this one. A first ACK worth 0 percent is not reported,
        // since it equals the reset value.
        uploadProgress = 0;
        FirmwareUpdateThread firmwareUpdateThread = new FirmwareUpdateThread(mac, softwareVersion, firmwareName, fullContentBin, key, outputStream, inputStream, callback);
        // The method returns at once; every outcome arrives later through the callback, on the new
        // thread.
        firmwareUpdateThread.start();
    }

    /**
     * Inner class, so runFirmwareUpdate runs on the enclosing instance and updates its
     * uploadProgress; the fields only carry the request arguments into run.
     */
    public class FirmwareUpdateThread extends Thread {
        public final String crcKey;
        public final String mac;
        public final String printerVersion;
        public final String firmwareName;
        public byte[] fullContentBin;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final GlobalCallback callback;

        public FirmwareUpdateThread(String mac, String softwareVersion, String firmwareName, byte[] fullContentBin, String key, OutputStream outputStream, InputStream inputStream, GlobalCallback callback) {
            this.mac = mac;
            this.printerVersion = softwareVersion;
            this.firmwareName = firmwareName;
            this.crcKey = key;
            this.fullContentBin = fullContentBin;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Thread.run with no Runnable target does nothing, so all the work is in the next
            // call.
            super.run();
            runFirmwareUpdate(mac, printerVersion, firmwareName, fullContentBin, crcKey, outputStream, inputStream, callback);
        }
    }

    public void runFirmwareUpdate(final String mac, final String softwareVersion, final String firmwareName, final byte[] fullContentBin, final String crcKey, final OutputStream outputStream, final InputStream inputStream, final GlobalCallback callback) {
        // Clearing the shared cancel flag here means a cancel counts only if it comes after this
        // thread has reached this point.
        currentUpdateStatusIsCancel = false;
        // Both paths send the same update instruction; only the later frame checks differ.
        byte[] updateFirmwareInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, mac);
        // Version "1.9" takes the XOR path, and "2.0" or "2.10" the CRC path. A non-numeric
        // version throws NumberFormatException on this thread before any callback is made.
        if (Double.parseDouble(softwareVersion) >= 2.0) {
            startUpdateHandshake(crcKey, outputStream, inputStream, callback, fullContentBin, updateFirmwareInstruction);
        } else {
            handshakeUpdate(outputStream, inputStream, callback, fullContentBin, updateFirmwareInstruction);
        }
    }

    public void startUpdateHandshake(final String crcKey, final OutputStream outputStream, final InputStream inputStream, final GlobalCallback callback, final byte[] fullContentBin, final byte[] updateFirmwareInstruction) {
        // Disabled for the whole CRC transfer; each outcome, a cancel too, enables it again.
        EnabledFlag.getInstance().setEnabled(false);
        // The reply to the update instruction decides the path. The check built with index 0
        // starts the CRC transfer, index 1 reports code 5 and anything else code 6. The last two
        // re-enable the flag here because sendFirmwareWithCrc is never reached.
        byte[] responseDataBytes = DataSend.updateDeviceSoftwareVersionInstructionSend(updateFirmwareInstruction, outputStream, inputStream);
        if (DataCheck.isContainData(responseDataBytes, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            sendFirmwareWithCrc(crcKey, outputStream, inputStream, callback, fullContentBin, responseDataBytes);
        } else if (DataCheck.isContainData(responseDataBytes, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            callback.sdkCallback(new OnFirmwareUpgrade(5));
            EnabledFlag.getInstance().setEnabled(true);
        } else {
            callback.sdkCallback(new OnFirmwareUpgrade(6));
            EnabledFlag.getInstance().setEnabled(true);
        }
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // Only sets the shared flag; the running loop sees it on its next pass and stops without
        // sending a failure code. Nothing is written to the printer here.
        currentUpdateStatusIsCancel = true;
        PrintLogger.info("B3sPrinterInfoSetter", "cancelUpdateFirmwareRequest", "\u53d6\u6d88\u5347\u7ea7\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
    }


    @Override
    public int setVolumeLevel(int volumeLevel, OutputStream outputStream, InputStream inputStream) {
        // Volume is not supported; every value gets -3, as does setAntiLevel below.
        return -3;
    }

    @Override
    public int setAntiLevel(int antiLevel, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int setDeviceVoice(int deviceVoice, OutputStream outputStream, InputStream inputStream) {
        // Level 0 printers reject voice settings; higher levels pass the value on unchecked.
        if (printerLevel == 0) {
            return -3;
        }
        return DataSend.setDeviceVoiceSend(deviceVoice, outputStream, inputStream);
    }

    @Override
    public int setBluetoothVoice(int bluetoothVoice, OutputStream outputStream, InputStream inputStream) {
        // Same level rule as setDeviceVoice.
        if (printerLevel == 0) {
            return -3;
        }
        return DataSend.setBluetoothVoiceSend(bluetoothVoice, outputStream, inputStream);
    }

    public final void handshakeUpdate(OutputStream outputStream, InputStream inputStream, GlobalCallback callback, byte[] fullContentBin, byte[] updateFirmwareInstruction) {
        // A cancel raised since runFirmwareUpdate cleared the flag stops the XOR path before
        // anything is sent, with no callback.
        if (currentUpdateStatusIsCancel) {
            return;
        }
        // Same reply check as startUpdateHandshake: index 0 starts the packet transfer, index 1
        // reports code 5 and anything else code 6. No enabled flag is touched on this path.
        byte[] responseDataBytes = DataSend.updateDeviceSoftwareVersionInstructionSend(updateFirmwareInstruction, outputStream, inputStream);
        if (DataCheck.isContainData(responseDataBytes, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            sendFirmwarePackets(outputStream, inputStream, callback, fullContentBin, responseDataBytes);
        } else if (DataCheck.isContainData(responseDataBytes, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            callback.sdkCallback(new OnFirmwareUpgrade(5));
        } else {
            callback.sdkCallback(new OnFirmwareUpgrade(6));
        }
    }

    public final void sendFirmwarePackets(OutputStream outputStream, InputStream inputStream, GlobalCallback callback, byte[] fullContentBin, byte[] responseDataBytes) {
        try {
            /**
             * Is data available.
             */
            boolean isAvailable = false;
            /**
             * Firmware binary data length.
             */
            int binaryLength = fullContentBin.length;
            /**
             * Firmware upgrade status is successful.
             */
            int updateSuccessful = 1;
            /**
             * Firmware upgrade status is cancelled.
             */
            int updateCancelled = 2;
            /**
             * Firmware upgrade status is failed.
             */
            int updateFailed = 3;
            /**
             * Firmware upgrade status is timeout.
             */
            int updateTimeout = 4;

            DataSend.clearStream(inputStream, responseDataBytes);
            // The first ACK is awaited by polling available() up to 100 times, 50 ms apart, so
            // about 5 seconds. The same wait follows every write below, and running out of it
            // counts as a failure.
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() <= 0) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    isAvailable = true;
                    break;
                }
            }
            if (isAvailable) {
                // The ACK is read into the same buffer that every later reply overwrites;
                // checkFirmwareAck reads its bytes 0 to 9.
                inputStream.read(responseDataBytes);
                int status = 0;
                for (; ; ) {
                    // Cancel is checked once per pass, before the ACK is judged, so a write
                    // already made is not undone.
                    if (currentUpdateStatusIsCancel) {
                        status = updateCancelled;
                        break;
                    }
                    // Result 0 means more data is due, 1 that the ACK covers the whole binary, and
                    // -1 a bad frame, which ends the upload as failed.
                    int checkResult = checkFirmwareAck(responseDataBytes, binaryLength, callback);
                    if (checkResult != 0) {
                        if (checkResult == 1) {
                            // For the last frame the instruction is built with flag 1 instead of
                            // 0. The raw List of Byte it returns is unboxed into the array that is
                            // written.
                            List readyInstruction = DataGenerator.generateSendInstructionWithBbc(responseDataBytes, 1, fullContentBin, binaryLength);
                            byte[] bytes = new byte[readyInstruction.size()];
                            for (int i = 0; i < bytes.length; i++) {
                                bytes[i] = (Byte) readyInstruction.get(i);
                            }
                            DataSend.clearStream(inputStream, responseDataBytes);
                            outputStream.write(bytes);
                            boolean flag = false;
                            for (int i = 0; i < 100; i++) {
                                if (inputStream.available() <= 0) {
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    flag = true;
                                    break;
                                }
                            }
                            if (flag) {
                                inputStream.read(responseDataBytes);
                                // After the last frame, a success ACK ends the loop as successful
                                // and a retry ACK as timed out. Any other reply leaves status 0
                                // and goes round the loop again, where it is checked as an ACK
                                // frame.
                                if (DataCheck.isContainData(responseDataBytes, PrinterCommands.FIRMWARE_UPDATE_SUCCESS_ACK)) {
                                    status = updateSuccessful;
                                    break;
                                }
                                if (DataCheck.isContainData(responseDataBytes, PrinterCommands.FIRMWARE_UPDATE_RETRY_ACK)) {
                                    status = updateTimeout;
                                    break;
                                }
                            } else {
                                status = updateFailed;
                                break;
                            }
                        } else {
                            status = updateFailed;
                            break;
                        }
                    } else {
                        // The last ACK and the binary go to the generator with flag 0; the
                        // printer's reply is read back into the buffer and judged on the next
                        // pass.
                        List readyInstruction = DataGenerator.generateSendInstructionWithBbc(responseDataBytes, 0, fullContentBin, binaryLength);
                        byte[] bytes = new byte[readyInstruction.size()];
                        for (int i = 0; i < bytes.length; i++) {
                            bytes[i] = (Byte) readyInstruction.get(i);
                        }
                        DataSend.clearStream(inputStream, responseDataBytes);
                        outputStream.write(bytes);
                        boolean flag = false;
                        for (int i = 0; i < 100; i++) {
                            if (inputStream.available() <= 0) {
                                try {
                                    Thread.sleep(50L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                flag = true;
                                break;
                            }
                        }
                        if (flag) {
                            inputStream.read(responseDataBytes);
                        } else {
                            status = updateFailed;
                            break;
                        }
                    }
                }
                // Failed gives code 6, the retry ACK gives 4, and success gives 8.
                if (status != updateSuccessful) {
                    // A cancelled update reports nothing.
                    if (status != updateCancelled) {
                        if (status == updateFailed) {
                            callback.sdkCallback(new OnFirmwareUpgrade(6));
                        } else {
                            callback.sdkCallback(new OnFirmwareUpgrade(4));
                        }
                    }
                } else {
                    callback.sdkCallback(new OnFirmwareUpgrade(8));
                }
            } else {
                // No first ACK within the wait is reported as code 6, as is any IOException from
                // the streams.
                callback.sdkCallback(new OnFirmwareUpgrade(6));
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.sdkCallback(new OnFirmwareUpgrade(6));
        }
    }

    public final void sendFirmwareWithCrc(String crcKey, OutputStream outputStream, InputStream inputStream, GlobalCallback callback, byte[] fullContentBin, byte[] responseDataBytes) {
        try {
            /**
             * Error count.
             */
            int bytesError = 0;
            boolean isAvailable = false;
            /**
             * Firmware binary data length.
             */
            int binaryLength = fullContentBin.length;
            /**
             * Firmware upgrade status is successful.
             */
            int updateSuccessful = 1;
            /**
             * Firmware upgrade status is cancelled.
             */
            int UPDATE_CANCEL = 2;
            /**
             * Firmware upgrade status is failed.
             */
            int updateFailed = 3;
            /**
             * Firmware upgrade status is timeout.
             */
            int updateTimeout = 4;

            // Waits as sendFirmwarePackets does for the printer's first frame, which here must be
            // a handshake request before anything is sent.
            DataSend.clearStream(inputStream, responseDataBytes);
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() <= 0) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    isAvailable = true;
                    break;
                }
            }
            if (isAvailable) {
                inputStream.read(responseDataBytes);
                PrintLogger.info("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试CRC-获取打印机数据:" + ByteUtil.toHexLog(responseDataBytes));
                // Only a reply containing the handshake request, wrapped by
                // generateCyclicRedundancyCheck, lets the transfer go on; any other reply gives
                // code 6.
                if (DataCheck.isContainData(responseDataBytes, DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.CRC_HANDSHAKE_REQUEST))) {
                    DataSend.clearStream(inputStream, responseDataBytes);
                    // The CRC key given to setUpdateFirmwareRequest is sent first, and the
                    // printer's answer to it is taken as the first ACK of the loop.
                    byte[] instruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(crcKey);
                    outputStream.write(instruction);
                    PrintLogger.info("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送固件包crc校验值帧指令:" + ByteUtil.toHexLog(instruction));
                    DataSend.clearStream(inputStream, responseDataBytes);
                    boolean flag = false;
                    for (int i = 0; i < 100; i++) {
                        if (inputStream.available() <= 0) {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            flag = true;
                            break;
                        }
                    }
                    if (flag) {
                        inputStream.read(responseDataBytes);
                        PrintLogger.info("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-接收指令:" + ByteUtil.toHexLog(responseDataBytes));
                        int status = 0;
                        for (; ; ) {
                            if (currentUpdateStatusIsCancel) {
                                status = UPDATE_CANCEL;
                                break;
                            }
                            // Drop any bytes before the first 0x55 frame head.
                            for (int i = 0; i <= responseDataBytes.length - 1; i++) {
                                // bytesError counts each skipped byte over the whole transfer and
                                // is only logged. A buffer with no 0x55 anywhere is kept as it is.
                                if (responseDataBytes[i] == (byte) 0x55) {
                                    try {
                                        ByteBuffer buffer = ByteBuffer.allocate(responseDataBytes.length - i);
                                        buffer.put(responseDataBytes, i, responseDataBytes.length - i);
                                        responseDataBytes = buffer.array();
                                        PrintLogger.info("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "校验结果：" + i + "    bytes:" + ByteUtil.toHexLog(responseDataBytes));
                                    } catch (Exception e) {
                                    }
                                    break;
                                } else {
                                    bytesError++;
                                    PrintLogger.info("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "错误次数：" + bytesError + "    bytes:" + ByteUtil.toHexLog(responseDataBytes));
                                }
                            }
                            // Same 0, 1 and -1 meanings as in sendFirmwarePackets, but the frame
                            // is checked with a four-byte CRC.
                            int checkResult = checkFirmwareCrcAck(responseDataBytes, binaryLength, callback);
                            PrintLogger.info("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "校验结果：" + checkResult + "    bytes:" + ByteUtil.toHexLog(responseDataBytes));
                            if (checkResult != 0) {
                                if (checkResult == 1) {
                                    List readyInstruction = DataGenerator.generateSendInstructionWithCrc(responseDataBytes, 1, fullContentBin, binaryLength);
                                    byte[] bytes = new byte[readyInstruction.size()];
                                    for (int i = 0; i < bytes.length; i++) {
                                        bytes[i] = (Byte) readyInstruction.get(i);
                                    }
                                    DataSend.clearStream(inputStream, responseDataBytes);
                                    outputStream.write(bytes);
                                    PrintLogger.info("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送数据:" + ByteUtil.toHexLog(bytes));
                                    boolean flag1 = false;
                                    for (int i = 0; i < 100; i++) {
                                        if (inputStream.available() <= 0) {
                                            try {
                                                Thread.sleep(50L);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            flag1 = true;
                                            break;
                                        }
                                    }
                                    if (flag1) {
                                        inputStream.read(responseDataBytes);
                                        PrintLogger.info("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-接收数据:" + ByteUtil.toHexLog(responseDataBytes));
                                        // On a success ACK the confirm frame, CRC-wrapped, is
                                        // written back before success is reported. A retry ACK
                                        // sets the timeout status, and any other reply is checked
                                        // again as an ACK on the next pass.
                                        if (DataCheck.isContainData(responseDataBytes, DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.CRC_FIRMWARE_UPDATE_SUCCESS_ACK))) {
                                            DataSend.clearStream(inputStream, responseDataBytes);
                                            byte[] confirmCommand = PrinterCommands.CRC_FIRMWARE_UPDATE_CONFIRM;
                                            outputStream.write(DataGenerator.generateCyclicRedundancyCheck(confirmCommand));
                                            PrintLogger.info("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送确认打印机接收完成数据:" + ByteUtil.toHexLog(DataGenerator.generateCyclicRedundancyCheck(confirmCommand)));
                                            status = updateSuccessful;
                                            break;
                                        }
                                        if (DataCheck.isContainData(responseDataBytes, DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.CRC_FIRMWARE_UPDATE_RETRY_ACK))) {
                                            status = updateTimeout;
                                            break;
                                        }
                                    } else {
                                        status = updateFailed;
                                        break;
                                    }
                                } else {
                                    status = updateFailed;
                                    break;
                                }
                            } else {
                                List readyInstruction = DataGenerator.generateSendInstructionWithCrc(responseDataBytes, 0, fullContentBin, binaryLength);
                                byte[] bytes = new byte[readyInstruction.size()];
                                for (int i = 0; i < bytes.length; i++) {
                                    bytes[i] = (Byte) readyInstruction.get(i);
                                }
                                DataSend.clearStream(inputStream, responseDataBytes);
                                outputStream.write(bytes);
                                PrintLogger.info("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-发送数据:" + ByteUtil.toHexLog(bytes));
                                boolean flag1 = false;
                                for (int i = 0; i < 100; i++) {
                                    if (inputStream.available() <= 0) {
                                        try {
                                            Thread.sleep(50L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        flag1 = true;
                                        break;
                                    }
                                }
                                if (flag1) {
                                    inputStream.read(responseDataBytes);
                                    PrintLogger.info("B3sPrinterInfoSetter", "sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck", "SDK-功能测试-B3S固件升级测试-接收数据:" + ByteUtil.toHexLog(responseDataBytes));
                                } else {
                                    status = updateFailed;
                                    break;
                                }
                            }
                        }
                        // Unlike the XOR path, a retry ACK is not reported separately: every end
                        // other than success or cancel gives code 6, and the flag is enabled on
                        // both branches.
                        if (status != updateSuccessful) {
                            if (status != UPDATE_CANCEL) {
                                callback.sdkCallback(new OnFirmwareUpgrade(6));
                            }
                            EnabledFlag.getInstance().setEnabled(true);
                        } else {
                            callback.sdkCallback(new OnFirmwareUpgrade(8));
                            EnabledFlag.getInstance().setEnabled(true);
                        }
                    } else {
                        callback.sdkCallback(new OnFirmwareUpgrade(6));
                        EnabledFlag.getInstance().setEnabled(true);
                    }
                } else {
                    callback.sdkCallback(new OnFirmwareUpgrade(6));
                    EnabledFlag.getInstance().setEnabled(true);
                }
            } else {
                callback.sdkCallback(new OnFirmwareUpgrade(6));
                EnabledFlag.getInstance().setEnabled(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException also reports 6 and re-enables the flag.
            callback.sdkCallback(new OnFirmwareUpgrade(6));
            EnabledFlag.getInstance().setEnabled(true);
        }
    }

    public final int checkFirmwareAck(byte[] srcBytes, int lengthCount, GlobalCallback callback) {
        /**
         * Failed to verify the firmware ACK frame.
         */
        int VERIFY_FAIL = -1;
        /**
         * Firmware transfer is completed.
         */
        int TRANSFER_FINISHED = 1;

        // The frame needs head 0x55 0x55 (85), a 0x9A marker (-102 as a signed byte) and tail 0xAA
        // 0xAA (-86). A frame whose first three bytes match must be at least 10 bytes long, and a
        // mismatch returns -1 without a progress report.
        if (srcBytes[0] == 85
                && srcBytes[1] == 85
                && srcBytes[2] == -102
                && srcBytes[8] == -86
                && srcBytes[9] == -86) {

            // Byte 7 holds the XOR of bytes 2 to 6.
            if (srcBytes[7] == (srcBytes[2] ^ srcBytes[3] ^ srcBytes[4] ^ srcBytes[5] ^ srcBytes[6])) {
                // Bytes 3 and 4 give the acknowledged packet count.
                int start = ByteUtil.byte2int(srcBytes[3]);
                int end = ByteUtil.byte2int(srcBytes[4]);
                // High byte first: 0 and 5 give 5 packets, which at 200 bytes each is 1000 bytes.
                // Against a 4000-byte binary, progress is 0.25, reported as 25.
                int startCount = start * 256 + end;
                int endCount = startCount * 200;
                double progressBar = (endCount) / (double) (lengthCount);

                DecimalFormat decimalFormat = new DecimalFormat("#.00");
                decimalFormat.format(progressBar);
                double temp = progressBar * 100.0;
                int int_Result = (int) temp;
                // Only a changed whole percent is sent, as code 0 with the value, so repeated ACKs
                // at the same percent make one report.
                if (uploadProgress != int_Result) {
                    uploadProgress = int_Result;
                    callback.sdkCallback(new OnFirmwareUpgrade(0, uploadProgress));
                }
                // The transfer counts as finished once the counted bytes reach the binary length:
                // with 4000 bytes, 20 packets return 1 and 19 return 0.
                if (endCount < lengthCount) {
                    return 0;
                } else {
                    return TRANSFER_FINISHED;
                }
            } else {
                return VERIFY_FAIL;
            }
        }
        return VERIFY_FAIL;
    }

    public final int checkFirmwareCrcAck(byte[] srcBytes, int lengthCount, GlobalCallback callback) {
        /**
         * Failed to verify the firmware ACK frame.
         */
        int VERIFY_FAIL = -1;
        /**
         * Firmware transfer is completed.
         */
        int TRANSFER_FINISHED = 1;

        // Bytes 2 to 6 are copied before the head check, so srcBytes must hold at least 7 bytes
        // even for a frame that is then rejected.
        byte[] data = new byte[5];
        data[0] = srcBytes[2];
        data[1] = srcBytes[3];
        data[2] = srcBytes[4];
        data[3] = srcBytes[5];
        data[4] = srcBytes[6];

        // Only crc[0] to crc[3] are compared, so the generator must return at least four bytes.
        byte[] crc = DataGenerator.generateCyclicRedundancyCheckInstruction(data);

        // Same head and 0x9A marker as checkFirmwareAck, but the CRC pushes the 0xAA tail to bytes
        // 11 and 12, so a matching frame is at least 13 bytes long.
        if (srcBytes[0] == 85
                && srcBytes[1] == 85
                && srcBytes[2] == -102
                && srcBytes[11] == -86
                && srcBytes[12] == -86) {

            // Bytes 7 to 10 hold the CRC of bytes 2 to 6.
            if (srcBytes[7] == crc[0] && srcBytes[8] == crc[1] && srcBytes[9] == crc[2] && srcBytes[10] == crc[3]) {

                int start = ByteUtil.byte2int(srcBytes[3]);

                int end = ByteUtil.byte2int(srcBytes[4]);
                // Progress and the finished test follow checkFirmwareAck exactly: packet count
                // times 200 against lengthCount, with a callback only when the whole percent
                // changes.
                int startCount = start * 256 + end;
                int endCount = startCount * 200;
                double progressBar = (endCount) / (double) (lengthCount);

                DecimalFormat decimalFormat = new DecimalFormat("#.00");
                decimalFormat.format(progressBar);
                double temp = progressBar * 100.0;
                int int_Result = (int) temp;
                if (uploadProgress != int_Result) {
                    uploadProgress = int_Result;
                    callback.sdkCallback(new OnFirmwareUpgrade(0, uploadProgress));
                }
                if (endCount < lengthCount) {
                    return 0;
                } else {
                    return TRANSFER_FINISHED;
                }
            } else {
                return VERIFY_FAIL;
            }
        }
        return VERIFY_FAIL;
    }
}
