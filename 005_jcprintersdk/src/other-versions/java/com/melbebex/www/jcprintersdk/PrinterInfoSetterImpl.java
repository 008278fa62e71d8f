/*
 * Applies printer settings and runs firmware upgrades over a pair of byte streams supplied by the
 * caller. Most setters first consult a ConfigBean installed through setConfigBean, whose
 * capability strings and [max, min] arrays decide whether a request goes out through DataSend or
 * is rejected, usually with -1 when the configuration is missing and -3 when the feature is off or
 * the value is out of range. A firmware upgrade runs on its own thread: setUpdateFirmwareRequest
 * starts it, checkUpdateResponse negotiates the start, and sendFirmwareData answers each packet
 * request from the printer until it reports completion, failure or a timeout. The static
 * mIsUpgrade flag lets cancelUpdateFirmwareRequest stop the exchange, and each return path of the
 * upgrade sets EnabledFlag back to enabled.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.LocalTemplateSettings;
import com.melbebex.www.jcprintersdk.bean.OnFirmwareUpgrade;
import com.melbebex.www.jcprintersdk.bean.OutNetParameter;
import com.melbebex.www.jcprintersdk.bean.TubeInfoResult;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.AutoPrinterInfoSetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

/**
 * @Decription:
 * 配置打印机参数和检查升级实现类
 */
public class PrinterInfoSetterImpl implements AutoPrinterInfoSetter {

    /**
     * 打印机配置模型
     */
    public ConfigBean configBean;

    /**
     * Sends the density straight through DataSend with no ConfigBean check, so it works before
     * setConfigBean has been called, and the result is whatever DataSend returns.
     */
    @Override
    public int setPrinterDensity(String printerModel, int printerDensity, OutputStream mmOutputStream, InputStream mmInputStream, Callback callback) {
        return DataSend.printerDensitySetterInstructionSend(printerDensity, mmOutputStream, mmInputStream);
    }

    @Override
    public int setPrinterSpeed(int printerSpeed, OutputStream mmOutputStream, InputStream mmInputStream, Callback callback) {
        if (configBean != null && configBean.speed != null) {
            // speed holds the inclusive upper bound at index 0 and the lower bound at index 1.
            // With {5, 1}, speed 3 is sent, while 6 or 0 returns -3 without touching the streams.
            if (printerSpeed <= configBean.speed[0] && printerSpeed >= configBean.speed[1]) {
                return DataSend.printerSpeedSetterInstructionSend(printerSpeed, mmOutputStream, mmInputStream);
            } else {
                return -3;
            }

        } else {
            return -1;
        }
    }

    @Override
    public int setLabelType(int labelConfigNumber, String printerModel, OutputStream mmOutputStream, InputStream mmInputStream, Callback callback) {
        if (configBean != null && !TextUtils.isEmpty(configBean.lableType)) {
            char currentChar;
            try {
                // lableType is a string of per-type flags indexed from 1. A '0' flag, a number
                // past the end, or a number below 1 (whose charAt throws and is caught) all return
                // -3. For "101", type 2 returns -3, type 3 is sent and type 4 returns -3.
                if (labelConfigNumber > configBean.lableType.length()) return -3;
                currentChar = configBean.lableType.charAt(labelConfigNumber - 1);
            } catch (Exception e) {
                return -3;
            }
            if (currentChar != '0') {
                return DataSend.printerLabelSetterInstructionSend(labelConfigNumber, mmOutputStream, mmInputStream);
            } else {
                return -3;
            }
        } else {
            return -1;
        }
    }

    /**
     * Passes straight through to DataSend with no ConfigBean check, like setPrinterDensity.
     */
    @Override
    public int setPositioningCalibration(int testMode, OutputStream mmOutputStream, InputStream mmInputStream, Callback callback) {
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(testMode, mmOutputStream, mmInputStream);
    }

    @Override
    public int setPrintMode(int printMode, OutputStream mmOutputStream, InputStream mmInputStream, Callback callback) {
        if (configBean != null && !TextUtils.isEmpty(configBean.printerModel)) {
            // Only a model string beginning with "11" sends the mode, so printerModel must have at
            // least two characters. Any other model returns 0 without writing to the stream.
            if (configBean.printerModel.charAt(0) == '1' && configBean.printerModel.charAt(1) == '1') {
                return DataSend.setPrintMode(printMode, mmOutputStream, mmInputStream, callback);
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int setPrinterAutoShutDownTime(int autoShutTime, OutputStream mmOutputStream, InputStream mmInputStream, Callback callback) {
        if (configBean != null && configBean.supportAutoClose != null) {
            // A zero at index 0 marks auto shutdown as unsupported. Otherwise index 0 is the
            // inclusive upper bound and index 1 the lower, so {60, 10} accepts 10 through 60.
            if (configBean.supportAutoClose[0] != 0) {
                if (autoShutTime <= configBean.supportAutoClose[0] && autoShutTime >= configBean.supportAutoClose[1]) {
                    return DataSend.printerAutoShutDownTimeSetterInstructionSend(autoShutTime, mmOutputStream, mmInputStream);
                } else {
                    return -3;
                }
            } else {
                return -3;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int setPrinterLanguage(int languageConfigNumber, OutputStream mmOutputStream, InputStream mmInputStream, Callback callback) {
        if (configBean != null && !TextUtils.isEmpty(configBean.language)) {
            char currentChar;
            try {
                // Uses the same 1-based flag lookup as setLabelType. For language "0110", number 2
                // is sent, while number 1 (flag '0') or number 5 (past the end) returns -3.
                if (languageConfigNumber > configBean.language.length()) return -3;
                currentChar = configBean.language.charAt(languageConfigNumber - 1);
            } catch (Exception e) {
                return -3;
            }
            if (currentChar != '0') {
                return DataSend.printerLanguageSetterInstructionSend(languageConfigNumber, mmOutputStream, mmInputStream);
            } else {
                return -3;
            }
        } else {
            return -1;
        }
    }

    /**
     * Sends the reset without any ConfigBean check.
     */
    @Override
    public int setPrinterReset(OutputStream mmOutputStream, InputStream mmInputStream, Callback callback) {
        return DataSend.printerResetSetterInstructionSend(mmOutputStream, mmInputStream);
    }

    @Override
    public int setBluetoothDistributionNetwork(String bluetoothName, String bluetoothPassWord, OutputStream outputStream, InputStream inputStream) {
        if (configBean != null && !TextUtils.isEmpty(configBean.styleSupport)) {
            // The third character of styleSupport gates this, so that string needs at least three
            // characters. The boolean result from DataSend becomes 0 on success or -1 on failure.
            if (configBean.styleSupport.charAt(2) != '0') {
                return DataSend.printerSetterWifiNameAndWifiPasswordSend(outputStream, inputStream, bluetoothName, bluetoothPassWord) ? 0 : -1;
            } else {
                return -3;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int setLabelMaterial(int labelMaterial, OutputStream mmOutputStream, InputStream mmInputStream, Callback callback) {
        // Always returns -3 without contacting the printer.
        return -3;
    }

    @Override
    public void setUpdateFirmwareRequest(String secretKey, String type, String currentVersion, byte[] bombFiles, String serviceVersion, OutputStream mmOutputStream, InputStream mmInputStream, GlobalCallback callback) {
        // Resetting the stored percentage lets the first progress report of this run reach the
        // callback even if it equals the last run's final value. The upgrade then runs on a new
        // thread, so this returns at once and results arrive only through the callback. secretKey
        // is passed on as the thread's model argument.
        mUpdatePercent = 0;
        new PrinterInfoSetterImpl.FirmwareUpdateThread(secretKey, bombFiles, serviceVersion, mmOutputStream, mmInputStream, callback).start();
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        // mIsUpgrade is static, so this cancels an upgrade started from any instance. It is
        // checked before the upgrade request is sent and at the top of each pass of the packet
        // loop.
        mIsUpgrade = true;
    }

    /**
     * 固件升级
     * new Thread
     */
    public class FirmwareUpdateThread extends Thread {
        public final OutputStream mmOutputStream;
        public final InputStream mmInputStream;
        public final GlobalCallback callback;
        /**
         * Receives the value setUpdateFirmwareRequest passes as secretKey, and is used to build
         * the upgrade request instruction.
         */
        public final String model;
        /**
         * Holds the whole firmware image. Packets are cut from it, and its length is the total
         * that progress is measured against.
         */
        public byte[] bombFiles;
        public final String serviceVersion;

        public FirmwareUpdateThread(String model, byte[] bombFiles, String serviceVersion, OutputStream outputStream, InputStream inputStream, GlobalCallback callback) {
            super();
            this.model = model;
            this.bombFiles = bombFiles;
            this.serviceVersion = serviceVersion;
            this.mmOutputStream = outputStream;
            this.mmInputStream = inputStream;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();
            // As an inner class, the thread runs the enclosing instance's upgrade, so it shares
            // that instance's mUpdatePercent as well as the static cancel flag.
            startFirmwareUpdate(model, bombFiles, serviceVersion, mmOutputStream, mmInputStream, callback);
        }
    }

    /**
     * 固件升级开始
     *
     * @param bombFiles      bombFiles
     * @param serviceVersion serviceVersion
     * @param mmInputStream  mmInputStream
     * @param model          model
     */
    public final void startFirmwareUpdate(String model, byte[] bombFiles, String serviceVersion, OutputStream mmOutputStream, InputStream mmInputStream, GlobalCallback callback) {
        // Clearing the flag here means a cancel issued before the thread reached this line has no
        // effect on this run.
        mIsUpgrade = false;
        //生成升级请求指令
        byte[] sends = DataGenerator.generateUpdateFirmwareInstruction(false, model);
        //首先发送升级请求，再根据打印机返回值判断是否开始升级
        checkUpdateResponse(serviceVersion, mmOutputStream, mmInputStream, callback, bombFiles, sends);
    }

    /**
     * Sends the upgrade request and reads one reply. A reply containing the start check frame
     * (built with 0) moves on to sendFirmwareData. One containing the frame built with 1, or a
     * busy reply, reports event 5, and anything else reports event 6. Each ending re-enables
     * EnabledFlag before the callback.
     */
    public final void checkUpdateResponse(String serviceVersion, OutputStream mmOutputStream, InputStream mmInputStream, GlobalCallback callback, byte[] bombFiles, byte[] sends) {
        if (mIsUpgrade) {
            // A cancel seen here ends the upgrade with no callback at all; it only re-enables the
            // flag.
            EnabledFlag.getInstance().setEnabled(true);
            return;
        }
        byte[] bytesCoreMessage = DataSend.updateDeviceSoftwareVersionInstructionSendNew(sends, mmOutputStream, mmInputStream);
        byte[] needStart = DataGenerator.generateUpdateFirmwareInstructionCheck(0, false);
        if (DataCheck.isContainData(bytesCoreMessage, needStart)) {
            sendFirmwareData(serviceVersion, mmOutputStream, mmInputStream, callback, bombFiles);
        } else {
            byte[] finish = DataGenerator.generateUpdateFirmwareInstructionCheck(1, false);
            if (DataCheck.isContainData(bytesCoreMessage, finish)) {
                EnabledFlag.getInstance().setEnabled(true);
                callback.sdkCallback(new OnFirmwareUpgrade(5));
            } else if (DataCheck.isContainDataBusy(bytesCoreMessage)) {
                EnabledFlag.getInstance().setEnabled(true);
                callback.sdkCallback(new OnFirmwareUpgrade(5));
            } else {
                EnabledFlag.getInstance().setEnabled(true);
                callback.sdkCallback(new OnFirmwareUpgrade(6));
            }
        }
    }

    /**
     * Runs the packet exchange once the printer has agreed to start. It waits for the printer's
     * CRC request and answers with the CRC instruction built from serviceVersion. Then it
     * repeatedly decodes the printer's latest reply with parseUpdateProgress and sends the packet
     * that reply asks for. zeroBytes records how the exchange ended, and the switch after the try
     * turns it into a callback.
     */
    public final void sendFirmwareData(String serviceVersion, OutputStream mmOutputStream, InputStream mmInputStream, GlobalCallback callback, byte[] bombFiles) {
        /*保存打印机返回数据的数组*/
        byte[] serviceCommandReturnData;
        boolean isSuccess = false;
        // 目前打印机返回的数据字节数
        int currentReturn = 0;
        // 升级结果：1完成，2取消，3通讯异常，4固件校验失败
        int zeroBytes;
        int SERVICE_INSTRUCTION_COMMON = 20;
        // Twenty bytes is only a fallback size; each read before the loop replaces the buffer with
        // one sized to the bytes available at that moment.
        serviceCommandReturnData = new byte[SERVICE_INSTRUCTION_COMMON];
        // The label sits on the try statement, so break toFor leaves the whole try block and skips
        // the line that sets zeroBytes to 2. Only a cancel reaches that line.
        toFor:
        try {
            // Polls up to 100 times, 50 ms apart (about five seconds), for the first byte of the
            // reply. If nothing arrives in that time, it is handled as a timeout and reports event
            // 6.
            for (int i = 0; i < 100; i++) {
                if (mmInputStream.available() > 0) {
                    isSuccess = true;
                    currentReturn = mmInputStream.available();
                    break;
                } else {
                    try {
                        Thread.sleep(START_UPDATE_RETURN_EXCEPTION);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            //判断是否成功接收
            if (isSuccess) {
                if (currentReturn > 0) {
                    serviceCommandReturnData = new byte[currentReturn];
                }
                mmInputStream.read(serviceCommandReturnData);
                PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(serviceCommandReturnData));
                //判断打印机CRC校验结果
                byte[] crc = DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.CRC_CHECK);
                // Only a reply containing the CRC_CHECK frame lets the exchange go on. Any other
                // reply reports event 6 and returns here.
                if (DataCheck.isContainData(serviceCommandReturnData, crc)) {
                    DataSend.clearStream(mmInputStream, serviceCommandReturnData);
                    //发送CRC校验值
                    byte[] crcResult = DataGenerator.generateCyclicRedundancyCheckSendInstruction(serviceVersion);
                    mmOutputStream.write(crcResult);
                    PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(crcResult));
                    DataSend.clearStream(mmInputStream, serviceCommandReturnData);
                    isSuccess = false;
                    // This is the same five-second poll, this time waiting for the printer's first
                    // packet request after the CRC answer.
                    for (int i = 0; i < 100; i++) {
                        if (mmInputStream.available() > 0) {
                            isSuccess = true;
                            currentReturn = mmInputStream.available();
                            break;
                        } else {
                            try {
                                Thread.sleep(START_UPDATE_RETURN_EXCEPTION);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (isSuccess) {
                        // The buffer size set here is the one the packet loop keeps, since later
                        // reads reuse it. parseUpdateProgress returns -1 for anything shorter than
                        // 13 bytes, so a shorter reply here ends the loop with code 3.
                        if (currentReturn > 0) {
                            serviceCommandReturnData = new byte[currentReturn];
                        }
                        mmInputStream.read(serviceCommandReturnData);
                        PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(serviceCommandReturnData));
                    } else {
                        PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机数据是否心跳：" + EnabledFlag.getInstance().isEnabled());
                        EnabledFlag.getInstance().setEnabled(true);
                        callback.sdkCallback(new OnFirmwareUpgrade(6));
                        return;
                    }
                } else {
                    PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-打印机crc校验失败是否心跳：" + EnabledFlag.getInstance().isEnabled());
                    callback.sdkCallback(new OnFirmwareUpgrade(6));
                    EnabledFlag.getInstance().setEnabled(true);
                    return;
                }
            } else {
                PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-未接受到打印机超时退出数据是否心跳：" + EnabledFlag.getInstance().isEnabled());
                EnabledFlag.getInstance().setEnabled(true);
                callback.sdkCallback(new OnFirmwareUpgrade(6));
                return;
            }
            /*开始写入升级数据*/
            while (true) {
                zeroBytes = 0;
                // The flag is checked once per pass, so a cancel takes effect only after the
                // packet in flight has been answered or has timed out.
                if (mIsUpgrade) {
                    break;
                }
                //记录按包进度
                int updateProgress = parseUpdateProgress(serviceCommandReturnData, bombFiles.length, callback);
                /* 根据接受指令识别升级状态 */
                switch (updateProgress) {
                    // 0 means more of the image remains. The packet the reply asks for is built
                    // with flag 0 and sent, and the printer's answer is read into the same buffer
                    // and decoded on the next pass.
                    case 0:
                        //发送打印机请求的数据包
                        List<Byte> bytesStart = DataGenerator.generateSendInstructionWithCrc(serviceCommandReturnData, 0, bombFiles, bombFiles.length);
                        byte[] sendStart = new byte[bytesStart.size()];
                        for (int i = 0, size = bytesStart.size(); i < size; ++i) {
                            sendStart[i] = bytesStart.get(i);
                        }
                        DataSend.clearStream(mmInputStream, serviceCommandReturnData);
                        mmOutputStream.write(sendStart);
                        PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate0", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(sendStart));

                        isSuccess = false;
                        // Unlike the polls before the loop, this one does not record the available
                        // count, so the read fills at most the existing buffer.
                        for (int i = 0; i < 100; i++) {
                            if (mmInputStream.available() > 0) {
                                isSuccess = true;
                                break;
                            } else {
                                try {
                                    Thread.sleep(START_UPDATE_RETURN_EXCEPTION);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (isSuccess) {

                            mmInputStream.read(serviceCommandReturnData);
                            PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate0", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(serviceCommandReturnData));

                        } else {

                            zeroBytes = 3;
                            // No answer within about five seconds ends the exchange as a
                            // communication failure, code 3.
                            break toFor;
                        }
                        break;
                    // 1 means the requested position has reached the image length, so this packet
                    // is built with flag 1. An UPGRADE_DATA_RECEIVED reply is answered with
                    // UPGRADE_FINISH_CONFIRM and ends with code 1, and FIRMWARE_CHECK_FAILED ends
                    // with code 4. Any other reply goes on to the next pass and is decoded again.
                    case 1:
                        List<Byte> bytes = DataGenerator.generateSendInstructionWithCrc(serviceCommandReturnData, 1, bombFiles, bombFiles.length);
                        byte[] send = new byte[bytes.size()];
                        for (int i = 0, size = bytes.size(); i < size; ++i) {
                            send[i] = bytes.get(i);
                        }
                        DataSend.clearStream(mmInputStream, serviceCommandReturnData);
                        mmOutputStream.write(send);
                        PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate1", "SDK-功能测试-升级测试-发送升级数据通讯-write打印机数据:" + ByteUtil.toHexLog(send));

                        isSuccess = false;
                        for (int i = 0; i < 100; i++) {
                            if (mmInputStream.available() > 0) {
                                isSuccess = true;
                                break;
                            } else {
                                try {
                                    Thread.sleep(START_UPDATE_RETURN_EXCEPTION);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (isSuccess) {
                            mmInputStream.read(serviceCommandReturnData);
                            PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate1", "SDK-功能测试-升级测试-发送升级数据通讯-read打印机数据:" + ByteUtil.toHexLog(serviceCommandReturnData));

                            byte[] result1 = DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.UPGRADE_DATA_RECEIVED);
                            if (DataCheck.isContainData(serviceCommandReturnData, result1)) {
                                DataSend.clearStream(mmInputStream, serviceCommandReturnData);
                                byte[] result2 = DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.UPGRADE_FINISH_CONFIRM);
                                PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate1", "SDK-功能测试-升级测试-发送92完成:" + ByteUtil.toHexLog(result2));

                                mmOutputStream.write(result2);
                                zeroBytes = 1;
                                break toFor;
                            } else {
                                byte[] result3 = DataGenerator.generateCyclicRedundancyCheck(PrinterCommands.FIRMWARE_CHECK_FAILED);
                                if (DataCheck.isContainData(serviceCommandReturnData, result3)) {
                                    zeroBytes = 4;
                                    break toFor;
                                }
                            }
                        } else {

                            zeroBytes = 3;
                            break toFor;
                        }
                        break;
                    // A -1 from parseUpdateProgress (an invalid frame) ends the exchange as a
                    // communication failure.
                    default:
                        zeroBytes = 3;
                        break toFor;
                }
            }
            //整个循环未完成，则是固件升级被取消
            zeroBytes = 2;
        } catch (IOException e) {
            // A stream error anywhere in the exchange reports event 6 and returns before the
            // result switch.
            e.printStackTrace();
            PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯-异常退出是否心跳：" + EnabledFlag.getInstance().isEnabled());
            EnabledFlag.getInstance().setEnabled(true);
            callback.sdkCallback(new OnFirmwareUpgrade(6));
            return;
        }
        // Maps the end code to a callback: 1 reports event 8, 2 (cancel) only re-enables the flag
        // with no callback, 3 reports event 6 and 4 reports event 4.
        switch (zeroBytes) {
            case 1:
                EnabledFlag.getInstance().setEnabled(true);
                callback.sdkCallback(new OnFirmwareUpgrade(8));
                break;
            case 2:
                EnabledFlag.getInstance().setEnabled(true);
                break;
            case 3:
                PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-发送升级数据通讯异常是否心跳：" + EnabledFlag.getInstance().isEnabled());
                callback.sdkCallback(new OnFirmwareUpgrade(6));
                EnabledFlag.getInstance().setEnabled(true);
                break;
            case 4:
                PrintLogger.debug("K1PrinterInfoSetter", "sendUpdate", "SDK-功能测试-升级测试-固件校验失败是否心跳：" + EnabledFlag.getInstance().isEnabled());
                callback.sdkCallback(new OnFirmwareUpgrade(4));
                EnabledFlag.getInstance().setEnabled(true);
                break;
        }
    }

    /**
     * 为true时取消固件升级
     */
    public static boolean mIsUpgrade = false;

    /**
     * 等待打印机返回数据的间隔（毫秒）
     */
    private static final int START_UPDATE_RETURN_EXCEPTION = 50;
    /**
     * 进度百分比
     */
    public int mUpdatePercent;


    /**
     * 校验打印机返回的升级应答并回调升级进度
     *
     * @param serviceCommandReturnData serviceCommandReturnData
     * @param length                   length
     * @param callback                 callback
     * @return 0：继续发送数据包；1：发送最后的数据包；-1：应答无效
     */
    public final int parseUpdateProgress(byte[] serviceCommandReturnData, int length, GlobalCallback callback) {
        // Reads bytes 0 to 12; a reply buffer shorter than 13 bytes returns -1. A valid frame
        // starts with 0x55 0x55, has 0x9A at byte 2 and 0xAA 0xAA at bytes 11 and 12, and carries
        // at bytes 7 to 10 the check value computed over bytes 2 to 6. Anything else returns -1,
        // which the caller treats as a communication failure.
        if (serviceCommandReturnData.length < 13) {
            return -1;
        }
        // The check value is recomputed over the copied bytes 2 to 6 and compared against bytes 7
        // to 10 of the reply.
        byte[] test1 = new byte[5];
        test1[0] = serviceCommandReturnData[2];
        test1[1] = serviceCommandReturnData[3];
        test1[2] = serviceCommandReturnData[4];
        test1[3] = serviceCommandReturnData[5];
        test1[4] = serviceCommandReturnData[6];
        byte[] resultTest = DataGenerator.generateCyclicRedundancyCheckInstruction(test1);
        if (serviceCommandReturnData[0] == (byte) 0x55 && serviceCommandReturnData[1] == (byte) 0x55
                && serviceCommandReturnData[2] == (byte) 0x9A
                && serviceCommandReturnData[11] == (byte) 0xAA && serviceCommandReturnData[12] == (byte) 0xAA
                && serviceCommandReturnData[7] == resultTest[0] && serviceCommandReturnData[8] == resultTest[1]
                && serviceCommandReturnData[9] == resultTest[2] && serviceCommandReturnData[10] == resultTest[3]) {
            //得到高位数据X256
            int data1 = ByteUtil.byte2int(serviceCommandReturnData[3]) * 256;
            //得到低位数据X1
            int data2 = ByteUtil.byte2int(serviceCommandReturnData[4]);
            //总数据量
            int data3 = (data1 + data2) * 200;
            // Bytes 3 and 4 form a big-endian index, which is scaled by 200 and divided by the
            // image length. For bytes 0x01 0x2C and a 120000-byte image, 300 × 200 = 60000, and
            // 60000 / 120000 = 0.5, so the percentage becomes 50.
            double data4 = data3 / (double) length;
            DecimalFormat fnum = new DecimalFormat("#.00");
            fnum.format(data4);
            // The callback fires only when the whole-number percentage changes, so repeated
            // requests at one position are reported once.
            if (mUpdatePercent != (int) (data4 * 100)) {
                mUpdatePercent = (int) (data4 * 100);
                callback.sdkCallback(new OnFirmwareUpgrade(0, mUpdatePercent));
            }
            // In the example, 60000 < 120000 returns 0 to keep sending. Once the scaled index
            // reaches or passes the image length, it returns 1 and the caller sends with flag 1.
            if (data3 < length) {
                return 0;
            }
            return 1;
        }
        return -1;
    }

    @Override
    public int setVolumeLevel(int level, OutputStream mmOutputStream, InputStream mmInputStream) {
        // Always returns -3 without contacting the printer.
        return -3;
    }

    @Override
    public int setAntiLevel(int level, OutputStream mmOutputStream, InputStream mmInputStream, Callback callback) {
        // Passes the level straight to DataSend with no ConfigBean check.
        return DataSend.printerAntiSetterSend(level, mmOutputStream, mmInputStream);
    }

    @Override
    public int setDeviceVoice(int setVoiceNumber, OutputStream mmOutputStream, InputStream mmInputStream) {
        if (configBean != null && !TextUtils.isEmpty(configBean.voiceSupport)) {
            // Only the first character of voiceSupport is checked; setBluetoothVoice reads the
            // same flag.
            if (configBean.voiceSupport.charAt(0) == '0') {
                return -3;
            } else {
                return DataSend.setDeviceVoiceSend(setVoiceNumber, mmOutputStream, mmInputStream);
            }
        } else {
            return -1;
        }
    }

    @Override
    public int setBluetoothVoice(int setVoiceNumber, OutputStream mmOutputStream, InputStream mmInputStream) {
        if (configBean != null && !TextUtils.isEmpty(configBean.voiceSupport)) {
            // Shares the voiceSupport flag with setDeviceVoice, so both are enabled or disabled
            // together.
            if (configBean.voiceSupport.charAt(0) == '0') {
                return -3;
            } else {
                return DataSend.setBluetoothVoiceSend(setVoiceNumber, mmOutputStream, mmInputStream);
            }
        } else {
            return -1;
        }
    }

    @Override
    public int setPrinterTime(int[] value, OutputStream mmOutputStream, InputStream mmInputStream) {
        if (configBean != null && !TextUtils.isEmpty(configBean.currentTime)) {
            // Unlike the earlier setters, a missing ConfigBean or an empty currentTime returns -3
            // rather than -1. Only a leading '0' disables the time setting.
            if (configBean.currentTime.charAt(0) == '0') {
                return -3;
            } else {
                return DataSend.setPrinterTime(value, mmOutputStream, mmInputStream);
            }
        } else {
            return -3;
        }
    }

    @Override
    public int setKeyFunction(int keyType, int keyFunction, OutputStream mmOutputStream, InputStream mmInputStream) {
        if (configBean != null && configBean.keyBeans != null && configBean.keyBeans.size() != 0) {
            char currentChar;
            try {
                // keyBeans is indexed by keyType from 0, and each entry's flags by keyFunction
                // from 1. Any out-of-range index throws and is caught as -3. If entry 0 is "110",
                // key 0 with function 2 is sent and function 3 returns -3.
                currentChar = configBean.keyBeans.get(keyType).charAt(keyFunction - 1);
            } catch (Exception e) {
                return -3;
            }
            if (currentChar == '0') {
                return -3;
            } else {
                return DataSend.setKeyFunction(new int[]{keyType, keyFunction}, mmOutputStream, mmInputStream);
            }
        } else {
            return -3;
        }
    }

    @Override
    public int setTrachealCalibration(OutputStream mmOutputStream, InputStream mmInputStream) {
        if (configBean != null && !TextUtils.isEmpty(configBean.pipeCalibration)) {
            // The first character of pipeCalibration gates the calibration, and a missing config
            // also returns -3.
            if (configBean.pipeCalibration.charAt(0) == '0') {
                return -3;
            } else {
                return DataSend.setTrachealCalibration(mmOutputStream, mmInputStream);
            }
        } else {
            return -3;
        }
    }

    @Override
    public int setTrachealLength(float trachealCalibrationDistance, OutputStream mmOutputStream, InputStream mmInputStream) {
        // The distance is multiplied by 100 and truncated toward zero, so 1.5 becomes 150 and
        // 0.129 becomes 12. No ConfigBean check applies.
        int trachealLength = (int) (trachealCalibrationDistance * 100);
        return DataSend.setTrachealLength(trachealLength, mmOutputStream, mmInputStream);
    }

    @Override
    public int setHalfCut(int cutter_value, OutputStream mmOutputStream, InputStream mmInputStream) {
        if (configBean != null && configBean.slicerHigh != null && configBean.slicer != null) {
            // The second character of slicer enables half-cut. slicerHigh holds the inclusive
            // [max, min] depth range, so with {30, 5}, values 5 through 30 are sent.
            if (configBean.slicer.charAt(1) == '0') {
                return -3;
            } else {

                if (cutter_value >= configBean.slicerHigh[1] && cutter_value <= configBean.slicerHigh[0]) {
                    return DataSend.setHalfCut(cutter_value, mmOutputStream, mmInputStream);
                } else {
                    return -3;
                }
            }
        } else {
            return -3;
        }
    }

    @Override
    public int setTubeTypeAndWidth(TubeInfoResult tubeInfoResult, OutputStream mmOutputStream, InputStream mmInputStream) {
        // Gated only on the first character of supportTube. When a ConfigBean is set, that string
        // must be non-empty.
        if (configBean != null && configBean.supportTube.charAt(0) != '0') {
            return DataSend.setTubeTypeAndWidth(tubeInfoResult, mmOutputStream, mmInputStream);
        } else {
            return -3;
        }
    }

    @Override
    public int setLocalTemplate(List<LocalTemplateSettings> settingsList, OutputStream mmOutputStream, InputStream mmInputStream) {
        // Gated only on the first character of localTemplate. When a ConfigBean is set, that
        // string must be non-empty.
        if (configBean != null && configBean.localTemplate.charAt(0) != '0') {
            return DataSend.setLocalTemplateData(settingsList, mmOutputStream, mmInputStream);
        } else {
            return -3;
        }
    }

    @Override
    public int setCurrentTimeFormat(int currentTimeFormat, OutputStream mmOutputStream, InputStream mmInputStream) {
        // Passes the format straight to DataSend with no ConfigBean check.
        return DataSend.setCurrentTimeFormat(currentTimeFormat, mmOutputStream, mmInputStream);
    }


    @Override
    public BaseResult setOutNet(OutNetParameter parameter, OutputStream outputStream, InputStream inputStream) {
        // The fourth character of styleSupport enables this. configBean is dereferenced directly,
        // so setConfigBean must have been called first. When the feature is disabled, the caller
        // gets a BaseResult from the no-argument constructor instead of a DataSend result.
        if (!TextUtils.isEmpty(configBean.styleSupport) && configBean.styleSupport.charAt(3) != '0') {
            return new BaseResult(DataSend.setOutNet(parameter, outputStream, inputStream));
        } else {
            return new BaseResult();
        }
    }

    public void setConfigBean(ConfigBean configBean) {
        // Installs the capability model that most setters consult; until it is set, they return -1
        // or -3. The reference is stored as given, so later changes to that object affect these
        // checks.
        this.configBean = configBean;
    }
}
