/*
 * Implements the printer settings and firmware upgrade operations for one printer family, sending
 * instructions through DataSend over the caller's output and input streams. The setters check
 * their arguments, return -3 for values or operations this class rejects, and otherwise return
 * DataSend's code. A firmware upgrade runs on a FirmwareUpdateThread through verifyAndUpdate, then
 * dispatchUpdate, then a prepare step, then a transfer loop driven by progress frames from the
 * printer. The static cancelled flag is shared by all instances and polled during the transfer.
 * Upgrade paths re-enable PrinterStatusFlag before they finish and report results only through the
 * callback.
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
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;

public class PrinterInfoSetterImpl5 implements PrinterInfoSetter {

    /**
     * Software versions of the first family; verifyAndUpdate checks both the software version and
     * the product code against this set.
     */
    public static final HashSet<String> firstVersionSet = new HashSet<>();
    /**
     * Software versions of the second family, used the same way as firstVersionSet.
     */
    public static final HashSet<String> secondVersionSet = new HashSet<>();

    /**
     * Last whole percentage sent to onUpgradeProgress; the parse methods use it to suppress
     * repeated values, and setUpdateFirmwareRequest resets it to 0.
     */
    public int lastProgress;
    /**
     * Static, so a cancel through any instance stops every running upgrade; verifyAndUpdate clears
     * it at the start of each upgrade.
     */
    public static boolean cancelled = false;

    static {
        firstVersionSet.add("3.28");
        firstVersionSet.add("3.29");

        secondVersionSet.add("3.62");
        secondVersionSet.add("3.63");
        secondVersionSet.add("3.64");
    }


    /**
     * Accepts levels up to 3, with a lower bound that depends on the firmware version: -2 when
     * softwareVersion parses to 3 or more, otherwise 1. For example, version "2.5" with level 0
     * returns -3, while "3.1" with level 0 is sent. A softwareVersion that is not a number makes
     * Double.parseDouble throw instead of returning a code.
     */
    @Override
    public int setPrinterDensity(String softwareVersion, int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int returnCode = -1;

        // The upper bound is the same for every version, so it is checked before the version is
        // parsed.
        if (level > 3) {
            return -3;
        }

        if (Double.parseDouble(softwareVersion) >= 3) {
            if (level < -2) {
                return -3;
            } else {
                returnCode = DataSend.printerDensitySetterInstructionSend(level, outputStream, inputStream, callback, true);
            }
        } else {
            if (level < 1) {
                return -3;
            }
            returnCode = DataSend.printerDensitySetterInstructionSend(level, outputStream, inputStream, callback, true);
        }
        return returnCode;
    }

    /**
     * Only speeds 1 to 3 reach the printer; anything else returns -3 without sending.
     */
    @Override
    public int setPrinterSpeed(int level, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int returnCode = -1;
        if (level > 3 || level < 1) {
            return -3;
        }
        returnCode = DataSend.printerSpeedSetterInstructionSend(level, outputStream, inputStream, callback, true);
        return returnCode;
    }

    /**
     * Only modes 1 and 5 are accepted. The outcome depends on the hardware and software versions
     * stored on JCPrinter.printerInfo, so that info must be filled in before this is called. Each
     * branch for mode 1 or mode 5 that can run re-enables PrinterStatusFlag, including the mode 5
     * rejection.
     */
    @Override
    public int setLabelType(int mode, String width, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int returnCode = -1;
        if (mode != 1 && mode != 5) {
            return -3;
        }

        // Taken together, the two version tests send mode 5 only when the hardware version is at
        // least 2.0 and the software version is at least 1.1. For example, hardware 2.0 with
        // software 1.05 falls through to -3.
        if (mode == 5) {
            if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 1.1) {
                returnCode = DataSend.printerLabelSetterInstructionSend(mode, outputStream, inputStream, callback, true);
                PrinterStatusFlag.getInstance().setEnabled(true);
            } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.0 && Double.parseDouble(JCPrinter.printerInfo.getPrinterSoftwareVersion()) >= 2.1) {
                returnCode = DataSend.printerLabelSetterInstructionSend(mode, outputStream, inputStream, callback, true);
                PrinterStatusFlag.getInstance().setEnabled(true);
            } else {
                PrinterStatusFlag.getInstance().setEnabled(true);
                returnCode = -3;
            }
        } else if (mode == 1) {
            // Hardware below 2.0 reports success for mode 1 without sending any instruction.
            if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2.0) {
                PrinterStatusFlag.getInstance().setEnabled(true);
                returnCode = 0;
            } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
                returnCode = DataSend.printerLabelSetterInstructionSend(mode, outputStream, inputStream, callback, true);
                PrinterStatusFlag.getInstance().setEnabled(true);
            } else {
                returnCode = DataSend.printerLabelSetterInstructionSend(mode, outputStream, inputStream, callback, true);
            }
        }
        else {
            returnCode = DataSend.printerLabelSetterInstructionSend(mode, outputStream, inputStream, callback, true);
        }
        return returnCode;
    }

    /**
     * Returns -3 without contacting the printer, the same code used for rejected arguments.
     */
    @Override
    public int setPositioningCalibration(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Only mode 1 is accepted, and it returns 0 without sending anything to the printer.
     */
    @Override
    public int setPrintMode(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        int returnCode = -1;
        switch (mode) {
            case 1:
                returnCode = 0;
                break;
            default:
                returnCode = -3;
        }
        return returnCode;
    }

    /**
     * Accepts shutdown settings 1 to 4 and rejects the rest with -3 before sending.
     */
    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (time > 4) {
            return -3;
        } else if (time < 1) {
            return -3;
        } else {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(time, outputStream, inputStream, callback, true);
        }
    }

    /**
     * Returns -3 without contacting the printer.
     */
    @Override
    public int setPrinterLanguage(int language, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Sends the reset instruction and, unlike the other setters here, passes false as the final
     * flag to DataSend.
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, callback, false);
    }

    /**
     * Returns -3 without using the network name or password.
     */
    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Returns -3 without contacting the printer.
     */
    @Override
    public int setLabelMaterial(int mode, OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * Returns at once, and the outcome arrives later through the callback from the new thread.
     * lastProgress is reset first so that the first progress frame of this upgrade is reported
     * even if it repeats the last value of an earlier one.
     */
    @Override
    public void setUpdateFirmwareRequest(String productCode, String modelCode, String softwareVersion, byte[] firmwareData, String fileCRC, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        lastProgress = 0;
        FirmwareUpdateThread firmwareUpdateThread = new FirmwareUpdateThread(productCode, modelCode, softwareVersion, firmwareData, fileCRC, outputStream, inputStream, callback);
        firmwareUpdateThread.start();
    }

    /**
     * Holds the upgrade arguments so that run can pass them to verifyAndUpdate off the caller's
     * thread.
     */
    public class FirmwareUpdateThread extends Thread {

        public final String productCode;
        public final String modelCode;
        public final String softwareVersion;
        public final byte[] firmwareData;
        public final String fileCRC;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback callback;

        public FirmwareUpdateThread(String productCode, String modelCode, String softwareVersion,
                                    byte[] firmwareData, String fileCRC, OutputStream outputStream,
                                    InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
            super();
            this.productCode = productCode;
            this.modelCode = modelCode;
            this.softwareVersion = softwareVersion;
            this.firmwareData = firmwareData;
            this.fileCRC = fileCRC;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        /**
         * The thread is built without a Runnable, so super.run has nothing to run, and all the
         * work happens in verifyAndUpdate.
         */
        @Override
        public void run() {
            super.run();
            verifyAndUpdate(productCode, modelCode, softwareVersion, firmwareData, fileCRC, outputStream, inputStream, callback);
        }
    }

    /**
     * Clears any earlier cancellation and then checks the pairing of softwareVersion and
     * productCode against the two version sets. If both are in the same set, or neither is in
     * either set, the upgrade goes on. For example, "3.28" with "3.29" proceeds, "3.28" with
     * "3.62" is reported as abnormal 2, and "1.0" with "9" proceeds.
     */
    public void verifyAndUpdate(String productCode, String modelCode, String softwareVersion,
                                byte[] firmwareData, String fileCRC, OutputStream outputStream,
                                InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        cancelled = false;
        // Updates are only allowed within the same version family or outside both families
        if (firstVersionSet.contains(softwareVersion) && firstVersionSet.contains(productCode)) {
            dispatchUpdate(productCode, modelCode, softwareVersion, firmwareData, fileCRC, outputStream, inputStream, callback);
        } else if (secondVersionSet.contains(softwareVersion) && secondVersionSet.contains(productCode)) {
            dispatchUpdate(productCode, modelCode, softwareVersion, firmwareData, fileCRC, outputStream, inputStream, callback);
        } else if (firstVersionSet.contains(softwareVersion) || secondVersionSet.contains(softwareVersion)
                || firstVersionSet.contains(productCode) || secondVersionSet.contains(productCode)) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            callback.onUpdateAbnormal(2);
        } else {
            dispatchUpdate(productCode, modelCode, softwareVersion, firmwareData, fileCRC, outputStream, inputStream, callback);
        }
    }

    /**
     * Rejects the upgrade with abnormal 4 if there is no firmware or no upgrade instruction. It
     * then picks the transfer protocol from modelCode: 2.0 or higher uses the CRC-checked path and
     * needs a non-empty fileCRC, and lower values use the XOR-checked path. modelCode must parse
     * as a number, or Double.parseDouble throws on this thread.
     */
    public void dispatchUpdate(String productCode, String modelCode, String softwareVersion,
                               byte[] firmwareData, String fileCRC, OutputStream outputStream,
                               InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        if (firmwareData == null) {
            callback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }

        // The false flag passed here matches the flag used for the reply patterns checked in the
        // prepare methods.
        byte[] instruction = DataGenerator.generateUpdateFirmwareInstruction(false, productCode);
        if (instruction == null) {
            callback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }

        if (Double.parseDouble(modelCode) >= 2.0) {
            if (fileCRC == null || fileCRC.isEmpty()) {
                callback.onUpdateAbnormal(4);
                PrinterStatusFlag.getInstance().setEnabled(true);
                return;
            }
            prepareCrcTransfer(fileCRC, outputStream, inputStream, callback, firmwareData, instruction);
        } else {
            prepareTransfer(outputStream, inputStream, callback, firmwareData, instruction);
        }
    }

    /**
     * Only sets the shared flag. The prepare methods and each turn of the transfer loops poll it,
     * so a packet exchange already in progress finishes first. A cancelled upgrade gets no
     * callback; it only re-enables PrinterStatusFlag.
     */
    @Override
    public void cancelUpdateFirmwareRequest() {
        cancelled = true;
    }

    /**
     * Reports abnormal 2 straight away on the caller's thread, without touching the streams.
     */
    @Override
    public void setMainControlPanelUpgrade(String productCode, String modelCode, String softwareVersion, byte[] firmwareData, String fileCRC, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback) {
        callback.onUpdateAbnormal(2);
    }

    /**
     * Does nothing, since setMainControlPanelUpgrade never starts an upgrade.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    /**
     * Sends the upgrade-start instruction and sorts the reply. A reply containing check pattern 0
     * starts the CRC transfer, pattern 1 gives abnormal 5, and anything else gives abnormal 6. The
     * reply buffer is passed on and reused as the receive buffer, so its length sets how much each
     * later read can take.
     */
    public void prepareCrcTransfer(String fileCRC, OutputStream outputStream, InputStream inputStream,
                                   UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] instruction) {
        if (cancelled) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }

        // Cancellation is checked only before this exchange; once the reply is handled the
        // transfer loop takes over checking the flag.
        byte[] receiveData = DataSend.updateDeviceSoftwareVersionInstructionSend(instruction, outputStream, inputStream);
        if (DataCheck.isContainData(receiveData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            transferFirmwareWithCrc(fileCRC, outputStream, inputStream, callback, firmwareData, receiveData);
        } else if (DataCheck.isContainData(receiveData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            callback.onUpdateAbnormal(5);
            PrinterStatusFlag.getInstance().setEnabled(true);
        } else {
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    /**
     * Same handshake as prepareCrcTransfer, but it goes on to the XOR-checked transfer, which
     * needs no file CRC.
     */
    public final void prepareTransfer(OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] instruction) {
        if (cancelled) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }

        byte[] receiveData = DataSend.updateDeviceSoftwareVersionInstructionSend(instruction, outputStream, inputStream);
        if (DataCheck.isContainData(receiveData, DataGenerator.generateUpdateFirmwareInstructionCheck(0, false))) {
            transferFirmware(outputStream, inputStream, callback, firmwareData, receiveData);
        } else if (DataCheck.isContainData(receiveData, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            callback.onUpdateAbnormal(5);
            PrinterStatusFlag.getInstance().setEnabled(true);
        } else {
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    /**
     * Drives the XOR-checked upgrade. After the start reply it waits for the printer's first
     * progress frame, then answers each frame with the packet it asks for until a frame shows the
     * whole file has been covered. At that point it sends the final packet and waits for a success
     * or failure marker. Each wait polls available() up to 100 times at 50 ms, which is about 5
     * seconds. A timeout, a bad frame, a failure marker or an IOException all end as abnormal 6,
     * and a cancellation ends with no callback.
     */
    public final void transferFirmware(OutputStream outputStream, InputStream inputStream,
                                   UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] receiveData) {
        boolean handshakeSuccess = false;
        int status = -1;
        // Length of the firmware, which parseProgressFrame compares against to decide between
        // sending more data and finishing.
        int totalLength = firmwareData.length;

        try {
            // Discards leftover input so that the first available() check only sees the printer's
            // first progress frame.
            DataSend.clearStream(inputStream, receiveData);
            int timeoutCount = 0;
            // An interrupted sleep is logged and still counts toward the limit, so the wait never
            // exceeds 100 polls.
            while (timeoutCount < 100 && inputStream.available() <= 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
                timeoutCount++;
            }

            if (timeoutCount < 100) {
                handshakeSuccess = true;
            }

            if (handshakeSuccess) {
                // A single read fills receiveData as far as the data allows, and the loop below
                // parses that same buffer.
                inputStream.read(receiveData);

                while (true) {
                    // done is set only after a reply has been read, so a path that leaves it false
                    // leaves the loop with the status it last set.
                    boolean done = false;
                    if (cancelled) {
                        status = 2;
                        break;
                    }

                    // Returns 0 for a valid frame that asks for more data, 1 when the requested
                    // position has reached the file length, and -1 for a malformed or badly
                    // checked frame.
                    int progressState = parseProgressFrame(receiveData, totalLength, callback);
                    if (progressState == 0) {
                        // Builds the next data packet from the position in the frame, then copies
                        // the Byte list into the byte array the stream needs.
                        List<Byte> instruction = DataGenerator.generateSendInstructionWithBbc(receiveData, 0, firmwareData, totalLength);
                        byte[] sendData = new byte[instruction.size()];
                        for (int i = 0; i < sendData.length; i++) {
                            sendData[i] = instruction.get(i);
                        }

                        boolean advanced = false;
                        DataSend.clearStream(inputStream, receiveData);
                        outputStream.write(sendData);
                        timeoutCount = 0;
                        while (timeoutCount < 100 && inputStream.available() <= 0) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException exception) {
                                exception.printStackTrace();
                            }
                            timeoutCount++;
                        }

                        // If no reply arrives within the wait, done stays false and the loop ends
                        // with status -1, which reports abnormal 6.
                        if (timeoutCount < 100) {
                            advanced = true;
                        }

                        if (advanced) {
                            inputStream.read(receiveData);
                            done = true;
                        }
                    } else if (progressState == 1) {
                        // Mode 1 builds the final packet. Its reply is checked for the success and
                        // failure markers, and any other reply is taken as another progress frame.
                        List<Byte> instruction = DataGenerator.generateSendInstructionWithBbc(receiveData, 1, firmwareData, totalLength);
                        byte[] sendData = new byte[instruction.size()];
                        for (int i = 0; i < sendData.length; i++) {
                            sendData[i] = instruction.get(i);
                        }

                        boolean success = false;
                        DataSend.clearStream(inputStream, receiveData);
                        outputStream.write(sendData);
                        timeoutCount = 0;
                        while (timeoutCount < 100 && inputStream.available() <= 0) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException exception) {
                                exception.printStackTrace();
                            }
                            timeoutCount++;
                        }

                        if (timeoutCount < 100) {
                            success = true;
                        }

                        if (success) {
                            inputStream.read(receiveData);
                            if (DataCheck.isContainData(receiveData, InstructionConstants.UPDATE_SUCCESS)) {
                                status = 1;
                                break;
                            }
                            if (DataCheck.isContainData(receiveData, InstructionConstants.UPDATE_FAILURE)) {
                                status = 4;
                                break;
                            }
                            // Any other reply is parsed again as a progress frame
                            done = true;
                        } else {
                            status = 3;
                            break;
                        }
                    } else {
                        // A frame that does not parse ends the upgrade as abnormal 6.
                        status = 3;
                        break;
                    }

                    if (done) {
                        continue;
                    }
                    break;
                }

                // Only status 1 reports success and status 2 is a silent cancel. Statuses 3 and 4
                // and an early exit with -1 all report abnormal 6.
                if (status == 1) {
                    callback.onUpgradeSuccess();
                    PrinterStatusFlag.getInstance().setEnabled(true);
                } else if (status == 2) {
                    PrinterStatusFlag.getInstance().setEnabled(true);
                } else {
                    callback.onUpdateAbnormal(6);
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    return;
                }
            } else {
                callback.onUpdateAbnormal(6);
                PrinterStatusFlag.getInstance().setEnabled(true);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    /**
     * CRC-checked upgrade. It first recomputes the CRC of firmwareData and compares it with
     * fileCRC, ignoring case, and rejects a mismatch as abnormal 4 before touching the streams.
     * The printer must then ask for the CRC, which is sent, and after that progress frames are
     * handled as in transferFirmware but checked by parseProgressFrameCrc. A completed upgrade is
     * acknowledged back to the printer. Unlike the XOR path, a failure marker here is reported as
     * abnormal 4, while timeouts and bad frames give abnormal 6.
     */
    public final void transferFirmwareWithCrc(String fileCRC, OutputStream outputStream, InputStream inputStream,
                                         UpDateDeviceSoftWareCallback callback, byte[] firmwareData, byte[] receiveData) {
        int status = -1;
        int totalLength = firmwareData.length;

        // The CRC is compared as a string, so "ab12" and "AB12" match.
        String localCRC = DataGenerator.generateCyclicRedundancyCheckValue(firmwareData);
        if (!fileCRC.equalsIgnoreCase(localCRC)) {
            callback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }

        try {
            DataSend.clearStream(inputStream, receiveData);
            int waitCount = 0;
            boolean readReady = false;
            while (waitCount < 100 && inputStream.available() <= 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
                waitCount++;
            }

            if (waitCount < 100) {
                readReady = true;
            }

            if (readReady) {
                inputStream.read(receiveData);
                LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveData));

                // The first frame after the start reply must be the CRC request. Anything else
                // sets status 3 and ends as abnormal 6 without sending the CRC.
                if (DataCheck.isContainData(receiveData, DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_REQUEST))) {
                    DataSend.clearStream(inputStream, receiveData);
                    // The CRC sent is the caller's fileCRC, which has already been checked against
                    // the firmware above.
                    byte[] crcSendData = DataGenerator.generateCyclicRedundancyCheckSendInstruction(fileCRC);
                    outputStream.write(crcSendData);
                    LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(crcSendData));

                    DataSend.clearStream(inputStream, receiveData);
                    waitCount = 0;
                    readReady = false;
                    while (waitCount < 100 && inputStream.available() <= 0) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException exception) {
                            exception.printStackTrace();
                        }
                        waitCount++;
                    }

                    if (waitCount < 100) {
                        readReady = true;
                    }

                    if (readReady) {
                        inputStream.read(receiveData);
                        LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveData));

                        while (true) {
                            // Same loop shape as transferFirmware: done is set only after a reply
                            // is read, and cancellation is checked once per turn.
                            boolean done = false;
                            if (cancelled) {
                                status = 2;
                                break;
                            }

                            // Requires a 13-byte frame whose four check bytes match a CRC over
                            // bytes 2 to 6; the result codes mean the same as in
                            // parseProgressFrame.
                            int progressState = parseProgressFrameCrc(receiveData, totalLength, callback);
                            if (progressState == 0) {
                                List<Byte> instruction = DataGenerator.generateSendInstructionWithCrc(receiveData, 0, firmwareData, totalLength);
                                byte[] sendData = new byte[instruction.size()];
                                for (int i = 0; i < sendData.length; i++) {
                                    sendData[i] = instruction.get(i);
                                }

                                boolean advanced = false;
                                DataSend.clearStream(inputStream, receiveData);
                                outputStream.write(sendData);
                                LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-发送数据:" + ByteUtil.toHexLog(sendData));
                                waitCount = 0;
                                while (waitCount < 100 && inputStream.available() <= 0) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException exception) {
                                        exception.printStackTrace();
                                    }
                                    waitCount++;
                                }

                                if (waitCount < 100) {
                                    advanced = true;
                                }

                                if (advanced) {
                                    inputStream.read(receiveData);
                                    LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveData));
                                    done = true;
                                } else {
                                    // Marks a timed-out data packet so that the loop exit is
                                    // reported as abnormal 6 rather than the fallback abnormal 4.
                                    status = 3;
                                }
                            } else if (progressState == 1) {
                                List<Byte> instruction = DataGenerator.generateSendInstructionWithCrc(receiveData, 1, firmwareData, totalLength);
                                byte[] sendData = new byte[instruction.size()];
                                for (int i = 0; i < sendData.length; i++) {
                                    sendData[i] = instruction.get(i);
                                }

                                boolean success = false;
                                DataSend.clearStream(inputStream, receiveData);
                                outputStream.write(sendData);
                                LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-发送升级完成数据:" + ByteUtil.toHexLog(sendData));
                                waitCount = 0;
                                while (waitCount < 100 && inputStream.available() <= 0) {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException exception) {
                                        exception.printStackTrace();
                                    }
                                    waitCount++;
                                }

                                if (waitCount < 100) {
                                    success = true;
                                }

                                if (success) {
                                    inputStream.read(receiveData);
                                    LogFileUtils.e("D11PrinterInfoSetter", "SDK-功能测试-d11固件升级-接收数据:" + ByteUtil.toHexLog(receiveData));
                                    // The success marker is compared in its CRC-wrapped form, and
                                    // an acknowledgement is written before the loop ends with
                                    // status 1.
                                    if (DataCheck.isContainData(receiveData, DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_UPDATE_SUCCESS))) {
                                        // Acknowledge the completed upgrade
                                        DataSend.clearStream(inputStream, receiveData);
                                        // The acknowledgement is written without waiting for any
                                        // reply.
                                        byte[] ackData = DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_UPDATE_SUCCESS_ACK);
                                        outputStream.write(ackData);
                                        status = 1;
                                        break;
                                    }
                                    // A failure marker gives status 4, which this method reports
                                    // as abnormal 4.
                                    if (DataCheck.isContainData(receiveData, DataGenerator.generateCyclicRedundancyCheck(InstructionConstants.CRC_UPDATE_FAILURE))) {
                                        status = 4;
                                        break;
                                    }
                                    // Any other reply is parsed again as a progress frame
                                    done = true;
                                } else {
                                    status = 3;
                                    break;
                                }
                            } else {
                                status = 3;
                                break;
                            }

                            if (done) {
                                continue;
                            }
                            break;
                        }
                    } else {
                        // No reply after the CRC was sent.
                        status = 3;
                    }
                } else {
                    // The first frame was not the CRC request.
                    status = 3;
                }

                // Status 1 means success, 2 a silent cancel, and 3 a timeout, bad frame or missing
                // CRC request. Any other value, such as 4 from a failure marker, is reported as
                // abnormal 4.
                if (status == 1) {
                    callback.onUpgradeSuccess();
                    PrinterStatusFlag.getInstance().setEnabled(true);
                } else if (status == 2) {
                    PrinterStatusFlag.getInstance().setEnabled(true);
                } else if (status == 3) {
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
        } catch (IOException exception) {
            exception.printStackTrace();
            callback.onUpdateAbnormal(6);
            PrinterStatusFlag.getInstance().setEnabled(true);
        }
    }

    /**
     * Checks a 10-byte frame: bytes 0 and 1 must be 0x55, byte 2 must be 0x9A, bytes 8 and 9 must
     * be 0xAA, and byte 7 must be the XOR of bytes 2 to 6. Bytes 3 and 4 give a big-endian packet
     * index, and each index counts as 200 bytes of firmware. The method reports progress and says
     * whether more data is needed. receiveData must be at least 10 bytes long when the header
     * matches.
     */
    public final int parseProgressFrame(byte[] receiveData, int totalLength, UpDateDeviceSoftWareCallback callback) {
        byte[] head = new byte[]{(byte) 0x55, (byte) 0x55};
        byte[] cmd = new byte[]{(byte) 0x9A};
        byte footer0 = (byte) 0xAA;
        byte footer1 = (byte) 0xAA;

        if (receiveData[0] == head[0] && receiveData[1] == head[1] && receiveData[2] == cmd[0]
                && receiveData[8] == footer0 && receiveData[9] == footer1) {
            // Example: bytes 2 to 6 of 0x9A, 0x00, 0x05, 0x00, 0x00 give 0x9A ^ 0x05 = 0x9F, so
            // byte 7 must be 0x9F or the frame returns -1.
            byte xorValue = (byte) (receiveData[2] ^ receiveData[3] ^ receiveData[4] ^ receiveData[5] ^ receiveData[6]);
            if (receiveData[7] != xorValue) {
                return -1;
            }

            // Example: bytes 3 and 4 of 0x01 and 0x02 give an index of 1 * 256 + 2 = 258, which is
            // 51600 bytes.
            int packetIndex = ByteUtil.byte2int(receiveData[3]) * 256 + ByteUtil.byte2int(receiveData[4]);
            int currentLength = packetIndex * 200;
            double progress = (double) currentLength / totalLength;
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            decimalFormat.format(progress);

            // The cast truncates. With 51600 of 100000 bytes the progress is 0.516, and "51" is
            // sent only if lastProgress was not already 51.
            int progressInt = (int) (progress * 100);
            if (lastProgress != progressInt) {
                lastProgress = progressInt;
                callback.onUpgradeProgress(String.valueOf(progressInt));
            }

            // Returns 1 once the position reaches or passes the file length. With a 100000-byte
            // file that happens at index 500, which gives exactly 100000.
            if (currentLength < totalLength) {
                return 0;
            }
            return 1;
        }
        return -1;
    }

    /**
     * Same frame and progress logic as parseProgressFrame, but the frame is 13 bytes long. Bytes 7
     * to 10 must equal the first four bytes of the CRC instruction built over bytes 2 to 6, and
     * the footer sits at bytes 11 and 12. Bytes 2 to 6 are copied before any header check, so
     * receiveData must always hold at least 13 bytes.
     */
    public final int parseProgressFrameCrc(byte[] receiveData, int totalLength, UpDateDeviceSoftWareCallback callback) {
        int status = -1;

        byte[] head = new byte[]{(byte) 0x55, (byte) 0x55};
        byte[] cmd = new byte[]{(byte) 0x9A};
        byte footer0 = (byte) 0xAA;
        byte footer1 = (byte) 0xAA;

        byte[] crcSegment = new byte[5];
        crcSegment[0] = receiveData[2];
        crcSegment[1] = receiveData[3];
        crcSegment[2] = receiveData[4];
        crcSegment[3] = receiveData[5];
        crcSegment[4] = receiveData[6];

        // The check value is computed from the frame's own bytes, so a frame whose header does not
        // match is still put through the CRC generator before it is rejected.
        byte[] crcInstruction = DataGenerator.generateCyclicRedundancyCheckInstruction(crcSegment);
        if (receiveData[0] == head[0] && receiveData[1] == head[1] && receiveData[2] == cmd[0]
                && receiveData[11] == footer0 && receiveData[12] == footer1
                && receiveData[7] == crcInstruction[0] && receiveData[8] == crcInstruction[1]
                && receiveData[9] == crcInstruction[2] && receiveData[10] == crcInstruction[3]) {
            int packetIndex = ByteUtil.byte2int(receiveData[3]) * 256 + ByteUtil.byte2int(receiveData[4]);
            int currentLength = packetIndex * 200;
            double progress = (double) currentLength / totalLength;
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            decimalFormat.format(progress);

            int progressInt = (int) (progress * 100);
            if (lastProgress != progressInt) {
                lastProgress = progressInt;
                callback.onUpgradeProgress(String.valueOf(progressInt));
            }

            if (currentLength < totalLength) {
                return 0;
            }
            return 1;
        }
        // status stays -1 here, which the caller treats as a malformed frame.
        return status;
    }


}
