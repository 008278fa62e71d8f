/*
 * Applies printer settings over a stream pair and runs a firmware upgrade exchange. Setters either
 * reject input or unsupported operations with -3, or forward the value to a DataSend sender. An
 * upgrade starts on a new thread. startUpdate builds the request, and handleUpdateResponse sends
 * it and branches on the answer. sendFirmwareFrames then waits for a ready answer, sends a CRC
 * instruction and loops, sending frames chosen by parseProgressFrame, until the printer reports
 * completion or an error, stops answering, or a cancel is seen. The static cancelRequested flag is
 * shared by every instance and polled between steps. Outcomes reach the caller only through
 * GlobalCallback.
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
import java.util.List;

public class FirmwareInfoSetter implements PrinterInfoSetter {

    /**
     * Static, so a cancel from any instance is seen by an upgrade running on any other.
     * startUpdate resets it to false when each upgrade begins, so a cancel made before that moment
     * has no effect on the new upgrade.
     */
    public static boolean cancelRequested = false;
    /**
     * Last whole percentage sent through the callback. parseProgressFrame reports progress only
     * when the new truncated percentage differs from this value.
     */
    public int progress;
    /**
     * Type code given at construction; type 0 makes both voice setters return -3 without touching
     * the streams.
     */
    public int printerType;

    public FirmwareInfoSetter(int printerType) {
        this.printerType = printerType;
    }

    /**
     * Set printer density, only values from 1 to 5 are accepted.
     */
    @Override
    public int setPrinterDensity(String modelName, int index, OutputStream os, InputStream is, Callback callback) {
        // For example, 0 or 6 returns -3 before any bytes are written; 1 through 5 are forwarded
        // unchanged.
        if (index > 5 || index < 1) {
            return -3;
        } else {
            return DataSend.printerDensitySetterInstructionSend(index,os,is);
        }
    }

    /**
     * Set printing speed.
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream os, InputStream is, Callback callback) {
        // Speed is not range-checked here; any value is passed on to the DataSend sender and its
        // result is returned as is.
        return DataSend.printerSpeedSetterInstructionSend(speed,os,is);
    }

    /**
     * Set label type.
     */
    @Override
    public int setLabelType(int labelType, String modelName, OutputStream os, InputStream is, Callback callback) {

        // modelName and callback are unused; only the label type goes into the instruction.
        return DataSend.printerLabelSetterInstructionSend(labelType,os,is);
    }

    /**
     * Set label positioning calibration.
     */
    @Override
    public int setPositioningCalibration(int hEnd,OutputStream os, InputStream is, Callback callback) {
        // hEnd is forwarded without a range check.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(hEnd,os,is);
    }

    @Override
    public int setPrintMode(int index, OutputStream os, InputStream is, Callback callback) {
        // Mode 2 returns 0 without writing to the stream; every other mode returns -3.
        if (index != 2) {
            return -3;
        }
        return 0;
    }

    @Override
    public int setPrinterAutoShutDownTime(int time, OutputStream os, InputStream is, Callback callback) {
        // Not supported here: the value is ignored and -3 comes back with no I/O, as in the
        // material, volume and anti-level setters.
        return -3;
    }

    @Override
    public int setPrinterLanguage(int language, OutputStream os, InputStream is, Callback callback) {

        return DataSend.printerLanguageSetterInstructionSend(language,os,is);
    }

    @Override
    public int setPrinterReset(OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(os,is);
    }

    @Override
    public int setLabelMaterial(int material, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public void setUpdateFirmwareRequest(String deviceName, String hardWareVersion,
                                         String softWareVersion, byte[] firmwareFile, String name, OutputStream os,
                                         InputStream is, GlobalCallback globalCallback) {
        // Reset before the thread starts so a value left from an earlier upgrade does not carry
        // over. With progress at 0, a first answer reporting offset 0 gives 0% and produces no
        // callback.
        progress = 0;
        // The upgrade runs on its own thread, so this method returns at once and forceUpdate is
        // passed as false. Results arrive only through globalCallback.
        new Thread() {
            @Override
            public void run() {
                super.run();
                startUpdate(false,deviceName, hardWareVersion, softWareVersion,firmwareFile, name, os, is, globalCallback);
            }
        }.start();
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // Only sets the shared flag. The running upgrade sees it at the check in
        // handleUpdateResponse or at the top of each pass of the frame loop.
        cancelRequested = true;
    }

    @Override
    public int setVolumeLevel(int level, OutputStream os, InputStream is) {
        return -3;
    }

    @Override
    public int setAntiLevel(int level, OutputStream os, InputStream is, Callback callback) {
        return -3;
    }

    @Override
    public int setDeviceVoice(int voice, OutputStream os, InputStream is) {
        // Not supported for printer type 0
        if (this.printerType == 0) {
            return -3;
        } else {
            // Any non-zero type forwards the voice value unchecked.
            return DataSend.setDeviceVoiceSend(voice,os,is);
        }
    }

    @Override
    public int setBluetoothVoice(int voice, OutputStream os, InputStream is) {
        // Not supported for printer type 0
        if (this.printerType == 0) {
            return -3;
        } else {
            return DataSend.setBluetoothVoiceSend(voice,os,is);
        }
    }

    /**
     * Firmware update process
     *
     * @param forceUpdate      whether to force update
     * @param deviceName       machine model
     * @param hardWareVersion  hardware version of machine
     * @param softWareVersion  current firmware version
     * @param firmwareFile     firmware file
     * @param name             device name
     * @param os               socket OutputStream
     * @param is               socket InputStream
     */
    private void startUpdate(boolean forceUpdate, String deviceName,
                             String hardWareVersion, String softWareVersion, byte[] firmwareFile, String name,
                             OutputStream os, InputStream is, GlobalCallback globalCallback) {

        // Cleared here on the upgrade thread, so a cancel left from a previous upgrade does not
        // stop this one.
        cancelRequested = false;
        // 1. Build the update request instruction
        byte[] result1 = DataGenerator.generateUpdateFirmwareInstruction(forceUpdate,deviceName);
        // 2. Send it and continue according to the printer's answer
        handleUpdateResponse(forceUpdate,name, os, is, globalCallback, firmwareFile, result1);


    }

    /**
     * Handle the return message for the update request
     *
     * @param forceUpdate      whether to force update
     * @param deviceName       device name
     * @param os               socket OutputStream
     * @param is               socket InputStream
     * @param globalCallback   callback
     * @param firmwareFile     firmware file
     * @param result1          byte array of the update request instruction
     */
    private void handleUpdateResponse(boolean forceUpdate,String deviceName, OutputStream os, InputStream is,
                                      GlobalCallback globalCallback,
                                      byte[] firmwareFile, byte[] result1) {

        // A cancel that lands between startUpdate and this check re-enables EnabledFlag and
        // returns without any callback.
        if (cancelRequested) {
            EnabledFlag.getInstance().setEnabled(true);
            return;
        }
        // The printer's answer to the request. It is compared with the update and no-update
        // patterns, both built with the same forceUpdate value.
        byte[] result = DataSend.updateDeviceSoftwareVersionInstructionSend(
                result1,os,is);

        //buf:value 0：update  1：no update
        byte[] data0 = DataGenerator.generateUpdateFirmwareInstructionCheck(0,forceUpdate);
        if (DataCheck.isContainData(result, data0)) {

            // The name argument, not the model name used in the request, is what the later CRC
            // instruction is built from. The answer array is handed on and reused as the buffer
            // for every later read.
            sendFirmwareFrames(deviceName, os, is, globalCallback, firmwareFile, result);
        } else if (DataCheck.isContainData(result, DataGenerator.generateUpdateFirmwareInstructionCheck(1,forceUpdate))) {

            // A no-update answer reports status 5 and sends no frames. This branch and the failure
            // branch below leave EnabledFlag unchanged.
            globalCallback.sdkCallback(new OnFirmwareUpgrade(5));
        } else {
            // Update failed
            globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
        }
    }

    /**
     * Send firmware frames
     *
     * @param name            device name
     * @param os              socket OutputStream
     * @param is              socket InputStream
     * @param globalCallback  callback
     * @param firmwareFile    firmware file
     * @param originalResult  answer to the update request, reused as receive buffer
     */
    private void sendFirmwareFrames(String name, OutputStream os, InputStream is,
                                    GlobalCallback globalCallback, byte[] firmwareFile,
                                    byte[] originalResult) {
        byte[] firmwareData = firmwareFile;
        int totalFrame = firmwareData.length;

        try {
            boolean hasMore = false;
            // The same array is used for every read, so each read fills at most its length.
            // parseProgressFrame indexes it up to position 12, so it must hold at least 13 bytes.
            byte[] result = originalResult;
            // Clear the remaining data of the previous instruction before waiting for the answer
            DataSend.clearStream(is, result);
            for (int i = 0; i < 100; i++) { // Cycle 100 times and wait for up to 5 seconds here.
                // Polling available() keeps the thread out of a blocking read. If nothing arrives
                // in the poll window, hasMore stays false and status 6 is reported.
                if (is.available() > 0) {
                    hasMore = true;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and polling goes on with the next 50 ms sleep.
                    e.printStackTrace();
                }
            }
            if (hasMore) {
                // A single read fills up to result.length bytes. The count is not kept, and the
                // checks that follow scan the whole buffer.
                is.read(result);
                PrintLog.logInfo("P1PrinterInfoSetter","sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck","SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(result));
                // Only the UPDATE_READY pattern leads to the CRC step; any other first answer
                // reports status 4.
                if (DataCheck.isContainData(result, DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.UPDATE_READY))) {
                    DataSend.clearStream(is, result);
                    // The streams are cleared before and after this write, so the next read holds
                    // the printer's reply to the CRC instruction.
                    byte[] crcInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(name);
                    os.write(crcInstruction);
                    PrintLog.logInfo("P1PrinterInfoSetter","sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck","SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(crcInstruction));
                    DataSend.clearStream(is, result);

                    boolean hasMore1 = false;
                    for (int i = 0; i < 100; i++) { // Cycle 100 times and wait for up to 5 seconds here.
                        if (is.available() > 0) {
                            hasMore1 = true;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (hasMore1) {
                        is.read(result);

                        PrintLog.logInfo("P1PrinterInfoSetter","sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck","SDK-P1固件升级-接收数据:" + ByteUtil.toHexLog(result));

                        // 1: success, 2: cancelled, 3: no or invalid answer, 4: error reported by the printer
                        int ret = 0;
                        // Each pass parses the latest answer in result, then sends a next frame or
                        // the last frame, or ends. ret 0 keeps looping, ret 2 leaves through
                        // break, and ret 1, 3 and 4 end the loop through the while test.
                        do {
                            // Checked once per pass before parsing, so a cancel takes effect only
                            // after the current frame's answer has arrived or timed out.
                            if (cancelRequested) {
                                ret = 2;
                                break;
                            }
                            // 0 and 1 choose which frame to send. -1, meaning a bad header,
                            // trailer or CRC, ends the loop with ret 3.
                            int resultCode = parseProgressFrame(result,firmwareData.length, globalCallback);
                            if (resultCode == 0) {
                                // Mode 0 builds a regular frame from the printer's answer and the
                                // firmware bytes. The boxed list is copied into a byte array so
                                // the frame goes out in one write.
                                List<Byte> list = DataGenerator.generateSendInstructionWithCrc(result, 0,firmwareData,firmwareData.length);
                                byte[] frame = new byte[list.size()];
                                int listSize = list.size();
                                for(int i  = 0 ; i < listSize ; i++){
                                    frame[i] = list.get(i);
                                }
                                DataSend.clearStream(is, result);
                                os.write(frame);
                                PrintLog.logInfo("P1PrinterInfoSetter","sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck","SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(frame));
                                boolean hasMore2 = false;
                                for (int i = 0; i < 100; i++) { // Cycle 100 times and wait for up to 5 seconds here.
                                    if (is.available() > 0) {
                                        hasMore2 = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // A reply replaces the buffer contents, and the next pass parses
                                // it to decide the following frame.
                                if (hasMore2) {
                                    is.read(result);
                                    PrintLog.logInfo("P1PrinterInfoSetter","sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck","SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(result));
                                } else {
                                    // No reply within the poll window ends the loop with ret 3,
                                    // which reports status 6.
                                    ret = 3;
                                }
                            } else if(resultCode == 1){
                                //发送最后一帧
                                List<Byte> list = DataGenerator.generateSendInstructionWithCrc(result, 1,firmwareData,firmwareData.length);
                                byte[] lastFrame = new byte[list.size()];
                                int listSize = list.size();
                                for(int i  = 0 ; i < listSize ; i++){
                                    lastFrame[i] = list.get(i);
                                }
                                DataSend.clearStream(is, result);
                                os.write(lastFrame);
                                PrintLog.logInfo("P1PrinterInfoSetter","sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck","SDK-P1固件升级—发送数据:" + ByteUtil.toHexLog(lastFrame));
                                boolean hasMore3 = false;
                                for (int i = 0; i < 100; i++) { // Cycle 100 times and wait for up to 5 seconds here.
                                    if (is.available() > 0) {
                                        hasMore3 = true;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (hasMore3) {
                                    is.read(result);
                                    PrintLog.logInfo("P1PrinterInfoSetter","sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck","SDK-P1固件升级—接收数据:" + ByteUtil.toHexLog(result));

                                    // UPDATE_COMPLETE is acknowledged with UPDATE_COMPLETE_ACK
                                    // before ret becomes 1, and UPDATE_ERROR gives ret 4. Any
                                    // other answer leaves ret at 0, so the next pass parses that
                                    // reply as a progress frame and, if its offset still reaches
                                    // the file length, sends the last frame again.
                                    if(DataCheck.isContainData(result,DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.UPDATE_COMPLETE))){
                                        DataSend.clearStream(is, result);
                                        os.write(DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.UPDATE_COMPLETE_ACK));
                                        PrintLog.logInfo("P1PrinterInfoSetter","sendUpdateDeviceSoftWareDateWithCyclicRedundancyCheck","SDK-P1固件升级—升级完成发送数据:" + ByteUtil.toHexLog(DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.UPDATE_COMPLETE_ACK)));
                                        ret = 1;
                                    } else if (DataCheck.isContainData(result,DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.UPDATE_ERROR))){
                                        ret = 4;
                                    }


                                }else{
                                    ret = 3;
                                }
                            } else {
                                // Reached when parseProgressFrame returns -1 for an answer that
                                // fails the frame checks.
                                ret = 3;
                            }
                        } while (ret != 1 && ret != 3 && ret != 4);

                        // Every case re-enables EnabledFlag, and only the cancelled case sends no
                        // callback. ret 4 falls through to default and reports status 4.
                        switch (ret) {
                            // Send success
                            case 1:
                                globalCallback.sdkCallback(new OnFirmwareUpgrade(8));
                                EnabledFlag.getInstance().setEnabled(true);
                                break;
                            // Cancelled
                            case 2:
                                EnabledFlag.getInstance().setEnabled(true);
                                break;
                            // Send abnormal
                            case 3:
                                globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                                EnabledFlag.getInstance().setEnabled(true);
                                break;
                            // Send failed
                            default:
                                globalCallback.sdkCallback(new OnFirmwareUpgrade(4));
                                EnabledFlag.getInstance().setEnabled(true);
                                break;
                        }
                    } else {
                        // Update failed
                        globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                        EnabledFlag.getInstance().setEnabled(true);
                    }
                } else {
                    // Update failed
                    globalCallback.sdkCallback(new OnFirmwareUpgrade(4));
                    // Reached when the first answer did not contain the UPDATE_READY pattern.
                    EnabledFlag.getInstance().setEnabled(true);
                }
            }else {
                // Update failed
                globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                EnabledFlag.getInstance().setEnabled(true);
            }
        } catch (IOException e) {
            // Update failed
            globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
            // An IOException from any read, write or available() call ends the upgrade like a
            // timeout, with status 6 and the flag re-enabled.
            EnabledFlag.getInstance().setEnabled(true);
        }
    }

    /**
     * Parse frame data and calculate progress
     *
     * @param result     answer received from the printer
     * @param totalFrame length of the firmware file
     * @param globalCallback   callback
     * @return 0 to send the next frame, 1 to send the last frame, -1 if the answer is invalid
     */
    private int parseProgressFrame(byte[] result, int totalFrame, GlobalCallback globalCallback) {
        // Copies bytes 2 through 6 as the CRC input: the 0x9A marker and the four bytes after it,
        // of which bytes 3 and 4 are the frame count.
        byte[] chack = new byte[5];
        chack[0] = result[2];
        chack[1] = result[3];
        chack[2] = result[4];
        chack[3] = result[5];
        chack[4] = result[6];
        byte[] check = DataGenerator.generateCyclicRedundancyCheckInstruction(chack);

        // A valid frame has 0x55 0x55 at 0 and 1, 0x9A at 2, the CRC of bytes 2 to 6 at 7 through
        // 10, and 0xAA 0xAA at 11 and 12. Any mismatch returns -1 and sends nothing.
        if (result[0] != (byte) 0x55 || result[1] != (byte) 0x55 || result[2] != (byte) 0x9A || result[11] != (byte) 0xAA || result[12] != (byte) 0xAA ||
                result[7] != check[0] || result[8] != check[1] || result[9] != check[2] || result[10] != check[3]) {
            return -1;
        }

        // Bytes 3 and 4 form a big-endian count, and times 200 it gives the byte offset. Example:
        // 0x00 0x05 gives 5 * 200 = 1000. With a 4000-byte file, the fraction is 0.25.
        int transferred = (ByteUtil.byte2int(result[3]) * 256 + ByteUtil.byte2int(result[4])) * 200;
        // The fraction can pass 1. For example, offset 4200 with a 4000-byte file gives 1.05, so
        // the reported percentage can exceed 100 on the final frame.
        double fraction = (double) transferred / totalFrame;
        DecimalFormat df = new DecimalFormat("#.00");
        df.format(fraction);
        double percentage = fraction * 100.0;
        // The cast truncates: a fraction of 0.2549 gives 25.49, which becomes 25. A callback fires
        // only when that integer differs from the last one reported.
        if (progress != (int) percentage) {
            progress = (int) percentage;
            globalCallback.sdkCallback(new OnFirmwareUpgrade(0, (int) percentage));
        }
        // With a 4000-byte file, offset 3800 returns 0 (send another frame), while offset 4000 or
        // more returns 1 (send the last frame).
        if ((transferred) < totalFrame) {
            return 0;
        } else {
            return 1;
        }
    }

}
