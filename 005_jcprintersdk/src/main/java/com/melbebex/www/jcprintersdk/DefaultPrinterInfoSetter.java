/*
 * Implements the printer settings interface for one printer model: each setter checks its argument
 * against a fixed range or the model, returns -3 when it rejects the value or does not support the
 * setting, and otherwise hands the value to DataSend, which writes the command and reads the reply
 * on the given streams. A firmware upgrade runs on its own thread. setUpdateFirmwareRequest starts
 * FirmwareUpgradeThread, which calls startFirmwareUpgrade; handleUpgradeResponse then sends the
 * upgrade request and, if the printer accepts it, transferFirmwareData streams the image while
 * parseProgressPacket decodes the printer's progress frames. Results reach the caller only through
 * GlobalCallback as OnFirmwareUpgrade codes, and the upgrade code sets EnabledFlag back to true on
 * each of its return paths. The static cancel flag is shared by all instances and is checked
 * between steps.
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

/**
 * 打印机信息设置公共接口通用方法
 */
public class DefaultPrinterInfoSetter implements PrinterInfoSetter {
    //打印机型号
    public int printerModel;

    /**
     * Last percentage reported by parseProgressPacket; a progress callback fires only when the new
     * value differs, so repeated frames at the same position are not reported twice.
     */
    public int lastProgress;

    //取消升级标志位
    public static boolean isCancelUpdateFirmwareRequest = false;

    /**
     * The model decides validation: models below 2 get label type limits in setLabelType, and
     * model 0 is refused by both voice setters.
     */
    public DefaultPrinterInfoSetter(int printerModel) {
        this.printerModel = printerModel;
    }

    /**
     * 设置打印机的浓度
     *
     * @param address
     * @param printerDensity  浓度参数
     * @param outputStream
     * @param inPutStream     输入流
     * @param activityActuals 返回参数
     */
    @Override
    public int setPrinterDensity(String address, int printerDensity, OutputStream outputStream, InputStream inPutStream, Callback activityActuals) {
        // Accepts only -2 through 5; for example, 6 or -3 returns -3 without writing anything to
        // the stream.
        if (printerDensity > 5 || printerDensity < -2) {
            return -3;
        }
        // Returns whatever DataSend reports for the command exchange.
        return DataSend.printerDensitySetterInstructionSend(printerDensity, outputStream, inPutStream);
    }

    /**
     * 设置打印机的速度
     *
     * @param printerSpeed
     * @param outputStream
     * @param inPutStream     输入流
     * @param activityActuals
     */
    @Override
    public int setPrinterSpeed(int printerSpeed, OutputStream outputStream, InputStream inPutStream, Callback activityActuals) {
        // Always -3; no speed command is written.
        return -3;
    }

    /**
     * 设置标签的纸张类型
     *
     * @param labelType
     * @param outputStream
     * @param inPutStream     输入流
     * @param activityActuals
     */
    @Override
    public int setLabelType(int labelType, String address, OutputStream outputStream, InputStream inPutStream, Callback activityActuals) {
        // Range checks apply only to models below 2; other models pass any labelType straight to
        // the printer.
        if (printerModel < 2) {
            // For these models the allowed values are 1, 2, 3 and 5: 4 is excluded here and the
            // next two checks bound the range, so 0, 4 and 6 all return -3.
            if (labelType == 4) {
                return -3;
            }
            if (labelType > 5) {
                return -3;
            }
            if (labelType < 1) {
                return -3;
            }
        }
        // The model check above is the only filter before the value is sent.
        return DataSend.printerLabelSetterInstructionSend(labelType, outputStream, inPutStream);
    }

    /**
     * 设置标签的位置校准
     *
     * @param positioningCalibration 校准类型
     * @param outputStream
     * @param inPutStream            输入流
     * @param activityActuals
     */
    @Override
    public int setPositioningCalibration(int positioningCalibration, OutputStream outputStream, InputStream inPutStream, Callback activityActuals) {
        // No range check here; any calibration value goes straight to the printer.
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(positioningCalibration, outputStream, inPutStream);
    }

    /**
     * 设置打印机自动关机时间
     *
     * @param shutDownTime
     * @param outputStream
     * @param inPutStream     输入流
     * @param activityActuals
     */
    @Override
    public int setPrinterAutoShutDownTime(int shutDownTime, OutputStream outputStream, InputStream inPutStream, Callback activityActuals) {
        // Only times 1 to 4 are sent; for example, 0 or 5 returns -3.
        if (shutDownTime <= 4 && shutDownTime >= 1) {
            return DataSend.printerAutoShutDownTimeSetterInstructionSend(shutDownTime, outputStream, inPutStream);
        } else {
            return -3;
        }
    }

    /**
     * 设置打印模式
     *
     * @param printMode
     * @param outputStream
     * @param inPutStream     输入流
     * @param activityActuals
     */
    @Override
    public int setPrintMode(int printMode, OutputStream outputStream, InputStream inPutStream, Callback activityActuals) {
        // Mode 1 is answered with 0 (success) and no command is sent; every other mode returns -3.
        if (printMode == 1) {
            return 0;
        } else {
            return -3;
        }
    }

    /**
     * 设置打印机打印语言
     *
     * @param printerLanguage
     * @param outputStream
     * @param inPutStream     输入流
     * @param activityActuals
     */
    @Override
    public int setPrinterLanguage(int printerLanguage, OutputStream outputStream, InputStream inPutStream, Callback activityActuals) {
        // Always -3; nothing is written to the stream.
        return -3;
    }

    /**
     * 设置打印机复位
     *
     * @param outputStream
     * @param inPutStream     输入流
     * @param activityActuals
     */
    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inPutStream, Callback activityActuals) {
        // Sends the reset command; there is no argument to check.
        return DataSend.printerResetSetterInstructionSend(outputStream, inPutStream);
    }

    /**
     * 设置打印的标签纸材质
     *
     * @param labelMaterial
     * @param outputStream
     * @param inPutStream     输入流
     * @param activityActuals
     */
    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream outputStream, InputStream inPutStream, Callback activityActuals) {
        // Always -3; no material command is written.
        return -3;
    }

    /**
     * 设置打印机升级请求
     * @param firmwareKey 打印机版本
     * @param fileName 文件名称
     * @param bitmapPath 升级包读取地址路径
     * @param bytes 升级包数据
     * @param bluetoothAddress 蓝牙地址
     * @param inputStream 输入流
     * @param outputStream 输出流
     * @param globalCallback 全局回调
     */
    @Override
    public void setUpdateFirmwareRequest(String firmwareKey, String fileName, String bitmapPath, byte[] bytes, String bluetoothAddress, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        // Reset so the progress tracking in parseProgressPacket starts fresh for this upgrade.
        lastProgress = 0;
        // Runs the whole exchange on a new thread so this method returns at once; outcome and
        // progress arrive only through globalCallback.
        new FirmwareUpgradeThread(firmwareKey,fileName, bitmapPath, bytes, bluetoothAddress, outputStream, inputStream, globalCallback).start();
    }

    /**
     * Holds the upgrade arguments so run() can pass them to startFirmwareUpgrade on the worker
     * thread.
     */
    public class FirmwareUpgradeThread extends Thread {
        public final String firmwareKeyName;
        public final String fileNameData;
        public final String bitmapPathData;
        public byte[] bytes;
        public final String bluetoothAddressData;
        public final OutputStream outputStreamThread;
        public final InputStream inputStreamThread;
        public final GlobalCallback globalCallbackTread;

        public FirmwareUpgradeThread(String firmwareKey, String fileName, String bitmapPath, byte[] bytes, String bluetoothAddress, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
            this.firmwareKeyName = firmwareKey;
            this.fileNameData = fileName;
            this.bitmapPathData = bitmapPath;
            this.bytes = bytes;
            this.bluetoothAddressData = bluetoothAddress;
            outputStreamThread = outputStream;
            inputStreamThread = inputStream;
            globalCallbackTread = globalCallback;
        }

        @Override
        public void run() {
            // Thread.run does nothing here because no Runnable was given; the work is done by the
            // next call.
            super.run();
            startFirmwareUpgrade(firmwareKeyName,fileNameData, bitmapPathData, bytes, bluetoothAddressData, outputStreamThread, inputStreamThread, globalCallbackTread);
        }
    }

    /**
     * Entry point on the worker thread; it prepares the request and leaves all sending and
     * checking to handleUpgradeResponse.
     */
    public final void startFirmwareUpgrade(String firmwareKey, String fileName, String bitmapPath, byte[] bytes, String bluetoothAddress, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback) {
        // Clears any earlier cancel so that a new upgrade is not stopped by a previous
        // cancelUpdateFirmwareRequest.
        isCancelUpdateFirmwareRequest = false;
        // Builds the upgrade request command for firmwareKey; handleUpgradeResponse receives it as
        // bytes1.
        byte[] updateFirmwareInstruction = DataGenerator.generateUpdateFirmwareInstruction(false, firmwareKey);
        handleUpgradeResponse(bluetoothAddress, outputStream, inputStream, globalCallback, bytes, updateFirmwareInstruction);
    }

    /**
     * 取消升级
     *
     */
    @Override
    public void cancelUpdateFirmwareRequest() {
        // Sets the shared static flag. handleUpgradeResponse checks it before sending the request
        // and transferFirmwareData checks it at the top of each loop pass; both end without any
        // callback.
        isCancelUpdateFirmwareRequest = true;
    }

    /**
     * Takes the firmware image as bytes and the request command as bytes1, sends the command, and
     * branches on the printer's reply.
     */
    public final void handleUpgradeResponse(String bluetoothAddress, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback, byte[] bytes, byte[] bytes1) {
        // A cancel before the request is sent only re-enables EnabledFlag and returns, with no
        // callback.
        if(isCancelUpdateFirmwareRequest){
            EnabledFlag.getInstance().setEnabled(true);
            return;
        }
        // Sends the request and returns the printer's reply bytes, which are then matched against
        // the expected check frames.
        byte[] updateFirmwareInstructionCheckOutput = DataSend.updateDeviceSoftwareVersionInstructionSend(bytes1, outputStream, inputStream);
        byte[] generateUpdateFirmwareInstructionCheck = DataGenerator.generateUpdateFirmwareInstructionCheck(0, false);
        // A reply containing check code 0 means the printer accepted the request, so the image
        // transfer starts; code 1 and a busy reply both give OnFirmwareUpgrade(5), and anything
        // else gives 6.
        if(DataCheck.isContainData(updateFirmwareInstructionCheckOutput, generateUpdateFirmwareInstructionCheck)){
            transferFirmwareData(bluetoothAddress, outputStream, inputStream, globalCallback, bytes);
        } else if(DataCheck.isContainData(updateFirmwareInstructionCheckOutput, DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))){
            EnabledFlag.getInstance().setEnabled(true);
            globalCallback.sdkCallback(new OnFirmwareUpgrade(5));
        } else if(DataCheck.isContainDataBusy(updateFirmwareInstructionCheckOutput)){
            EnabledFlag.getInstance().setEnabled(true);
            globalCallback.sdkCallback(new OnFirmwareUpgrade(5));
        } else{
            EnabledFlag.getInstance().setEnabled(true);
            globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
        }
    }

    public final void transferFirmwareData(String bluetoothAddress, OutputStream outputStream, InputStream inputStream, GlobalCallback globalCallback, byte[] bytes) {
        // length feeds parseProgressPacket, for the percentage and the end test, and
        // generateSendInstructionWithCrc, for each packet.
        int length = bytes.length;
        try {
            int idx = 0;
            int availableLength = 0;
            // Starting 20-byte buffer; each of the first two reads below replaces it with one
            // sized to the bytes available.
            byte data[] = new byte[20];
            // 等待打印机回应升级请求
            for (int a = 0; a < 100; a++) {
                // Polls up to 100 times at 50 ms, about 5 seconds, for the printer's first reply;
                // availableLength records how many bytes to read.
                if (inputStream.available() > 0) {
                    idx = 1;
                    availableLength = inputStream.available();
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // No reply within the wait: report failure 6 and stop.
            if (idx == 0) {
                PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机超时退出数据是否心跳：" + EnabledFlag.getInstance().isEnabled());
                EnabledFlag.getInstance().setEnabled(true);
                globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                return;
            }
            if (availableLength > 0) {
                data = new byte[availableLength];
            }
            inputStream.read(data);
            PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(data));
            // The reply must contain the start CRC frame before the CRC instruction goes out;
            // otherwise the result is failure 6.
            if (!DataCheck.isContainData(data, DataGenerator.generateCyclicRedundancyCheck(BluetoothCommands.CYCLIC_REDUNDANCY_CHECK_B21_START_COMMANDS))) {
                PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-打印机crc校验失败是否心跳：" + EnabledFlag.getInstance().isEnabled());
                globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                EnabledFlag.getInstance().setEnabled(true);
                return;
            }
            // 发送校验
            DataSend.clearStream(inputStream, data);
            // Builds the CRC instruction from bluetoothAddress and writes it, with clearStream
            // calls on either side of the write to discard stale input.
            byte[] crcSendInstruction = DataGenerator.generateCyclicRedundancyCheckSendInstruction(bluetoothAddress);
            outputStream.write(crcSendInstruction);
            PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据:" + ByteUtil.toHexLog(crcSendInstruction));
            DataSend.clearStream(inputStream, data);
            idx = 0;
            // The same 5-second wait, now for the answer to the CRC instruction; that answer
            // becomes the first progress frame parsed in the loop.
            for (int b = 0; b < 100; b++) {
                if (inputStream.available() > 0) {
                    idx = 1;
                    availableLength = inputStream.available();
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (idx == 0) {
                PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机数据是否心跳：" + EnabledFlag.getInstance().isEnabled());
                EnabledFlag.getInstance().setEnabled(true);
                globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                return;
            }
            if (availableLength > 0) {
                data = new byte[availableLength];
            }
            inputStream.read(data);
            PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-接受打印机数据:" + ByteUtil.toHexLog(data));
            // 1 完成, 2 取消, 3 通讯异常, 4 固件校验失败
            int result = 0;
            // Each pass parses the current data as a progress frame. A result of 0 sends the next
            // packet and reads the next frame, 1 sends the final packet and checks the verdict,
            // and anything else ends with result 3; the loop exits only through a break that sets
            // a result.
            while (true) {
                // Cancel is checked at the top of every pass, so it takes effect between packets
                // rather than during a write.
                if (isCancelUpdateFirmwareRequest) {
                    result = 2;
                    break;
                }
                int packetState = parseProgressPacket(data, length, globalCallback);
                if (packetState == 0) {
                    // 继续发送升级数据
                    List<Byte> sendData = DataGenerator.generateSendInstructionWithCrc(data, 0, bytes, length);
                    // Copies the List<Byte> into a byte array for the stream write.
                    byte[] sendOut = new byte[sendData.size()];
                    for (int i = 0, size = sendOut.length; i < size; i++) {
                        sendOut[i] = sendData.get(i);
                    }
                    DataSend.clearStream(inputStream, data);
                    outputStream.write(sendOut);
                    PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-发送数据:" + ByteUtil.toHexLog(sendOut));
                    idx = 0;
                    // Waits up to about 5 seconds for the first reply byte; if none arrives, the
                    // result is 3.
                    for (int t = 0; t < 100; t++) {
                        if (inputStream.available() > 0) {
                            idx = 1;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (idx == 0) {
                        result = 3;
                        break;
                    }
                    // Waits for the first byte, then for enough bytes to fill data, and reads them.
                    // The next loop pass parses this as the next progress packet.
                    for (int t = 0; t < 100 && inputStream.available() < data.length; t++) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    inputStream.read(data);
                    PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-读取数据:" + ByteUtil.toHexLog(data));
                } else if (packetState == 1) {
                    // 升级包数据发送完成
                    List<Byte> sendData = DataGenerator.generateSendInstructionWithCrc(data, 1, bytes, length);
                    byte[] sendOut = new byte[sendData.size()];
                    for (int i = 0, size = sendOut.length; i < size; i++) {
                        sendOut[i] = sendData.get(i);
                    }
                    DataSend.clearStream(inputStream, data);
                    outputStream.write(sendOut);
                    PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-写数据:" + ByteUtil.toHexLog(sendOut));
                    // Same 5-second wait for the printer's verdict on the final packet.
                    idx = 0;
                    for (int t = 0; t < 100; t++) {
                        if (inputStream.available() > 0) {
                            idx = 1;
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (idx == 0) {
                        result = 3;
                        break;
                    }
                    // Reads the verdict into data, which keeps the size it had from the earlier
                    // reads.
                    inputStream.read(data);
                    PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-接受打印机数据:" + ByteUtil.toHexLog(data));
                    // 判断回应
                    if (DataCheck.isContainData(data, DataGenerator.generateCyclicRedundancyCheck(BluetoothCommands.CYCLIC_REDUNDANCY_CHECK_B21_RIGHT_COMMANDS))) {
                        DataSend.clearStream(inputStream, data);
                        outputStream.write(DataGenerator.generateCyclicRedundancyCheck(BluetoothCommands.CYCLIC_REDUNDANCY_CHECK_B21_SEND_COMMANDS));
                        PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯:" + ByteUtil.toHexLog(DataGenerator.generateCyclicRedundancyCheck(BluetoothCommands.CYCLIC_REDUNDANCY_CHECK_B21_SEND_COMMANDS)));
                        result = 1;
                        break;
                    }
                    if (DataCheck.isContainData(data, DataGenerator.generateCyclicRedundancyCheck(BluetoothCommands.CYCLIC_REDUNDANCY_CHECK_B21_ERROR_COMMANDS))) {
                        result = 4;
                        break;
                    }
                } else {
                    result = 3;
                    break;
                }
            }
            // Maps results to callbacks: 1 sends OnFirmwareUpgrade(8), 2 (cancel) sends none, 3
            // sends 6 and 4 sends 4; each branch re-enables EnabledFlag.
            if (result == 1) {
                EnabledFlag.getInstance().setEnabled(true);
                globalCallback.sdkCallback(new OnFirmwareUpgrade(8));
            } else if (result == 2) {
                EnabledFlag.getInstance().setEnabled(true);
            } else if (result == 3) {
                PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯异常是否心跳：" + EnabledFlag.getInstance().isEnabled());
                globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
                EnabledFlag.getInstance().setEnabled(true);
            } else {
                PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-固件校验失败是否心跳：" + EnabledFlag.getInstance().isEnabled());
                globalCallback.sdkCallback(new OnFirmwareUpgrade(4));
                EnabledFlag.getInstance().setEnabled(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            PrintLog.logInfo("B21PrinterInfoSetter", "", "SDK-功能测试-升级测试-发送升级数据通讯-异常退出是否心跳：" + EnabledFlag.getInstance().isEnabled());
            EnabledFlag.getInstance().setEnabled(true);
            globalCallback.sdkCallback(new OnFirmwareUpgrade(6));
        }
    }

    /**
     * Reads bytes 0 to 12, so data needs at least 13 bytes. A shorter buffer is treated as a
     * malformed frame and returns -1. A valid frame
     * is 0x55 0x55, then 0x9a at byte 2, a CRC over bytes 2 to 6 in bytes 7 to 10, and 0xAA 0xAA
     * at bytes 11 and 12.
     */
    public final int parseProgressPacket(byte[] data, int length, GlobalCallback globalCallback) {
        // Returning -1 makes the transfer loop stop with result 3.
        if (data.length < 13) {
            return -1;
        }
        // 校验crc
        byte[] resultCrc = new byte[5];
        // Bytes 2 to 6 are the CRC input, and its first four result bytes must equal bytes 7 to
        // 10.
        resultCrc[0] = data[2];
        resultCrc[1] = data[3];
        resultCrc[2] = data[4];
        resultCrc[3] = data[5];
        resultCrc[4] = data[6];
        byte[] crc = DataGenerator.generateCyclicRedundancyCheckInstruction(resultCrc);
        if(data[0] == 0x55 && data[1] == 0x55 && data[2] == (byte)0x9a
                && data[11] == (byte)0xAA && data[12] == (byte)0xAA
                && data[7] == crc[0] && data[8] == crc[1] && data[9] == crc[2]&& data[10] == crc[3]){
            // Bytes 3 and 4 are combined as high*256 + low and multiplied by 200. For example,
            // 0x01 0x00 gives 256*200 = 51200; with length 102400, div is 0.5 and progress is 50.
            double decimal1 = Double.valueOf((ByteUtil.byte2int(data[3])*256 + ByteUtil.byte2int(data[4])) * 200);
            double decimal2 = Double.valueOf(length);
            double div = decimal1 / decimal2;
            DecimalFormat df = new DecimalFormat("#.00");
            df.format(div);
            // Truncated, not rounded: a div of 0.4999 gives 49.
            int progress = (int) (div * 100);
            if (lastProgress != progress) {
                    lastProgress = progress;
                    globalCallback.sdkCallback(new OnFirmwareUpgrade(0, progress));
            }
            // Once the count reaches the image length, for example 512*200 = 102400 with length
            // 102400, the caller sends the final packet.
            if(decimal1 >= length){
                return 1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * 设置打印机的最大音量
     *
     * @param maximumVolume 最大音量
     */
    @Override
    public int setVolumeLevel(int maximumVolume,OutputStream outputStream,InputStream inputStream){
        return -3;
    }

    /**
     * 设置打印机的防伪级别接口
     *
     * @param antiLevel
     * @param outputStream
     * @param inPutStream     输入流
     * @param activityActuals
     */
    @Override
    public int setAntiLevel(int antiLevel, OutputStream outputStream, InputStream inPutStream, Callback activityActuals){
        return -3;
    }

    /**
     * 蜂鸣器音量控制
     *
     * @param volume 音量
     */
    @Override
    public int setDeviceVoice(int volume,OutputStream outputStream,InputStream inputStream) {
        // Model 0 is refused; other models send the volume without a range check.
        if(printerModel == 0){
            return -3;
        }
        return DataSend.setDeviceVoiceSend(volume,outputStream,inputStream);
    }

    /**
     * 蓝牙声音控制
     *
     * @param volume 蓝牙音量
     */
    @Override
    public int setBluetoothVoice(int volume,OutputStream outputStream,InputStream inputStream) {
        // Same model rule as setDeviceVoice.
        if(printerModel == 0){
            return -3;
        }
        return DataSend.setBluetoothVoiceSend(volume,outputStream,inputStream);
    }
}
