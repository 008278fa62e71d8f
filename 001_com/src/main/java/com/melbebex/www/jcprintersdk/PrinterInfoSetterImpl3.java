/*
 * Implements the printer setter interface for one printer family: most setters check a parameter
 * range, return -3 when it is out of range or unsupported, and otherwise pass the value to a
 * DataSend instruction sender and return its int result. Firmware upgrade runs on a background
 * thread. setUpdateFirmwareRequest resets progress and starts FirmwareUpdateThread, which calls
 * updateFirmware, then verifyUpdateHandshake, then transferFirmware, which loops on
 * parseUpdateResponse to exchange frames. The static cancelFlag is shared by every instance and
 * thread: cancelUpdateFirmwareRequest sets it and updateFirmware clears it on entry. Each path
 * that ends an upgrade re-enables PrinterStatusFlag, and all but the cancel paths report through
 * the callback.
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
import java.util.List;

public class PrinterInfoSetterImpl3 implements PrinterInfoSetter {
    /**
     * Static, so a cancel from any instance stops whichever upgrade is running; it is read between
     * steps, not guarded by a lock, so a cancel takes effect only at the next check in
     * verifyUpdateHandshake or at the top of the transfer loop.
     */
    public static boolean cancelFlag = false;

    /**
     * Accepts densities 1 through 15 inclusive; for example 0 or 16 return -3 without writing to
     * the stream, and machineCode is not used.
     */
    @Override
    public int setPrinterDensity(String machineCode, int density, OutputStream outputStream, InputStream inputStream,
                             Callback fileWriteCallback) {
        //参数数值限制
        if (density > 15 || density < 1) {
            return -3;
        }

        return DataSend.printerDensitySetterInstructionSend(density, outputStream, inputStream, fileWriteCallback,
                false);
    }

    /**
     * Returns -3 for every speed and never touches the streams or the callback.
     */
    @Override
    public int setPrinterSpeed(int speed, OutputStream outputStream, InputStream inputStream, Callback fileWriteCallback) {
        //不支持本功能
        return -3;
    }

    /**
     * Valid values are 1, 2, 3 and 5; the three checks reject 4, anything above 5 and anything
     * below 1 with -3 before any instruction is sent, and machineCode is not used.
     */
    @Override
    public int setLabelType(int mold, String machineCode,
                            OutputStream outputStream, InputStream inputStream, Callback fileWriteCallback) {
        if (mold == 4) {
            return -3;
        }else if (mold > 5) {
            return -3;
        }else if (mold < 1) {
            return -3;
        }
        return DataSend.printerLabelSetterInstructionSend(mold, outputStream, inputStream, fileWriteCallback, false);

    }

    /**
     * Passes param through with no range check, so any limits are left to DataSend and the device.
     */
    @Override
    public int setPositioningCalibration(int param, OutputStream outputStream, InputStream inputStream, Callback fileWriteCallback) {
        //定位校准
        return DataSend.printerLabelPositioningCalibrationSetterInstructionSend(param, outputStream, inputStream, fileWriteCallback, false);
    }

    /**
     * Despite its name, machineCode is the shutdown setting and must be 1 to 4; other values
     * return -3.
     */
    @Override
    public int setPrinterAutoShutDownTime(int machineCode,
                                          OutputStream outputStream, InputStream inputStream,
                                          Callback fileWriteCallback) {
        //电源管理参数错误
        if (machineCode > 4 || machineCode < 1) {
            return -3;
        }
        return DataSend.printerAutoShutDownTimeSetterInstructionSend(machineCode, outputStream, inputStream,
                fileWriteCallback, false);
    }

    @Override
    public int setPrinterReset(OutputStream outputStream, InputStream inputStream, Callback fileWriteCallback) {
        return DataSend.printerResetSetterInstructionSend(outputStream, inputStream, fileWriteCallback, false);
    }

    /**
     * Unlike the neighbouring setters, this uses a DataSend method without the trailing boolean
     * flag and applies no range check.
     */
    @Override
    public int setPrintMode(int machineCode, OutputStream outputStream, InputStream inputStream,
                            Callback fileWriteCallback) {
        return DataSend.setPrintMode(machineCode, outputStream, inputStream, fileWriteCallback);
    }

    @Override
    public int setPrinterLanguage(int mode, OutputStream outputStream, InputStream inputStream,
                                  Callback fileWriteCallback) {
        return DataSend.printerLanguageSetterInstructionSend(mode, outputStream, inputStream, fileWriteCallback, false);
    }


    /**
     * WIFI 配网 蓝牙传输
     */
    @Override
    public int setBluetoothDistributionNetwork(String wifiName, String wifiPassword, OutputStream outputStream, InputStream inputStream,
                                               Callback fileWriteCallback) {
        // Reads the version from the static JCPrinter.printerInfo, so it depends on that shared
        // info having been filled in before this call; at 1.27 or above the name and password are
        // sent, below it -3 is returned and nothing is written.
        double VERSION_BASE = 1.27;
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= VERSION_BASE) {
            return DataSend.printerSetterWifiNameAndWifiPasswordSend(outputStream, inputStream, wifiName, wifiPassword,
                    fileWriteCallback, false);
        } else {
            return -3;
        }
    }

    @Override
    public void setUpdateFirmwareRequest(String version, String machineCode, String bleMacAddress, byte[] firmwareData,
                                         String checkSum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // Resetting here means the first reply of the new upgrade is compared against 0, so a
        // reply that computes 0% sends no progress callback.
        lastProgress = 0;
        // Starting a thread makes this method return at once; every result, including a
        // null-firmware error, arrives later through the callback on that thread.
        new FirmwareUpdateThread(version, firmwareData, checkSum, outputStream, inputStream, upDateDeviceSoftWareCallback).start();
    }

    @Override
    public void cancelUpdateFirmwareRequest() {
        cancelFlag = true;
    }

    /**
     * Non-static inner class so run can call the enclosing instance's updateFirmware and share its
     * lastProgress; the fields only carry the request arguments from the constructor into run.
     */
    public class FirmwareUpdateThread extends Thread {
        public final String version;
        public byte[] firmwareData;
        public final String checkSum;
        public final OutputStream outputStream;
        public final InputStream inputStream;
        public final UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback;

        public FirmwareUpdateThread(String version, byte[] firmwareData, String checkSum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
            this.version = version;
            this.firmwareData = firmwareData;
            this.checkSum = checkSum;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.upDateDeviceSoftWareCallback = upDateDeviceSoftWareCallback;
        }

        @Override
        public void run() {
            super.run();
            updateFirmware(version, firmwareData, checkSum, outputStream, inputStream, upDateDeviceSoftWareCallback);
        }
    }

    /**
     * cancelFlag is cleared here, so a cancel issued before the thread reaches this line is lost.
     * A null firmwareData reports 4 before anything is sent; otherwise the enter-upgrade
     * instruction is built from the version string and the handshake is attempted.
     */
    public final void updateFirmware(String version, byte[] firmwareData, String checkSum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        cancelFlag = false;
        //固件数据判空
        if (firmwareData == null) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            return;
        }
        //进入固件升级状态;
        byte[] sendData = DataGenerator.generateUpdateFirmwareInstruction(false, version);
        verifyUpdateHandshake(checkSum, outputStream, inputStream, upDateDeviceSoftWareCallback, firmwareData, sendData);
    }

    /**
     * 校验升级校验
     *
     * @param checkSum                   校验校验值
     * @param outputStream               发送流
     * @param inputStream                读写流
     * @param upDateDeviceSoftWareCallback 监听
     * @param firmwareData               固件资源
     * @param sendData                   进入升级指令
     */
    public final void verifyUpdateHandshake(String checkSum, OutputStream outputStream, InputStream inputStream,
                                       UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback, byte[] firmwareData, byte[] sendData) {

        // A cancel arriving between updateFirmware and here stops before the device is told to
        // enter upgrade mode; no callback is made.
        if (cancelFlag) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }

        // 发送进入固件升级指令
        byte[] updateState = DataSend.updateDeviceSoftwareVersionInstructionSend(sendData, outputStream, inputStream);
        // 设备进入固件升级状态
        byte[] dataResult = DataGenerator.generateUpdateFirmwareInstructionCheck(0, false);
        boolean isSuccess = DataCheck.isContainData(updateState, dataResult);
        if (isSuccess) {
            //允许升级,开始升级
            transferFirmware(checkSum, outputStream, inputStream, upDateDeviceSoftWareCallback, firmwareData);
        } else if (DataCheck.isContainData(updateState,
                DataGenerator.generateUpdateFirmwareInstructionCheck(1, false))) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            upDateDeviceSoftWareCallback.onUpdateAbnormal(5);
        } else if (DataCheck.isContainData(updateState, FirmwareUpdateData.UPDATE_DENIED_RESPONSE)) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            upDateDeviceSoftWareCallback.onUpdateAbnormal(5);
        } else {
            PrinterStatusFlag.getInstance().setEnabled(true);
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
        }
    }

    /**
     * 数据传输
     *
     * @param checkSum                   校验校验值
     * @param outputStream               发送流
     * @param inputStream                读写流
     * @param upDateDeviceSoftWareCallback 监听
     * @param firmwareData               固件资源
     */
    public final void transferFirmware(String checkSum, OutputStream outputStream, InputStream inputStream,
                                  UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback, byte[] firmwareData) {
        // 读出收到的数据
        byte[] data = new byte[20];
        int availableCount = 0;
        boolean isAvailable = false;
        // 记录固件数据的长度;
        int length = firmwareData.length;
        //检查校验
        String cyclic = DataGenerator.generateCyclicRedundancyCheckValue(firmwareData);
        if (!checkSum.equalsIgnoreCase(cyclic)) {
            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
            PrinterStatusFlag.getInstance().setEnabled(true);
            return;
        }
        try {

            // Polls up to 100 times with 50 ms sleeps, so the device has about 5 seconds to start
            // talking; an interrupt is printed and polling simply goes on.
            for (int i = 0; i < 100; i++) {
                if (inputStream.available() > 0) {
                    isAvailable = true;
                    availableCount = inputStream.available();
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (isAvailable) {
                if (availableCount > 0) {
                    data = new byte[availableCount];
                }
                inputStream.read(data);
                //查看是否匹配成功
                if (!DataCheck.isContainData(data,
                        DataGenerator.generateCyclicRedundancyCheck(FirmwareUpdateData.CRC_REQUEST))) {
                    upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    return;
                }
                // 发送校验值
                DataSend.clearStream(inputStream, data);
                outputStream.write(DataGenerator.generateCyclicRedundancyCheckSendInstruction(checkSum));
                DataSend.clearStream(inputStream, data);

                boolean check2 = false;
                boolean available1 = false;
                // Same 100 × 50 ms wait as above, this time for the device's first data request
                // after it received the checksum.
                for (int i = 0; i < 100; i++) {
                    if (inputStream.available() > 0) {
                        available1 = true;
                        availableCount = inputStream.available();
                        break;
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (available1) {
                    // 数据准备
                    if (availableCount > 0) {
                        data = new byte[availableCount];
                    }
                    inputStream.read(data);
                    // 0 means still running, 1 success, 2 cancelled, 3 no reply or unparseable
                    // reply, 4 device-reported failure; the loop below leaves only through a break
                    // that has set one of 1 to 4.
                    int status = 0;
                    while (true) {
                        // 取消升级
                        if (cancelFlag) {
                            status = 2;
                            break;
                        }
                        // The device's last reply is parsed each pass; it tells where the next
                        // frame starts and whether the whole image has been covered.
                        int response = parseUpdateResponse(data, length, upDateDeviceSoftWareCallback);
                        // 继续发送数据
                        if (response == 0) {
                            // Builds the next frame from the device's reply and the firmware
                            // image, then unboxes the Byte list into the array that is written.
                            List<Byte> dataSend = DataGenerator.generateSendInstructionWithCrc(data, response,
                                    firmwareData, length);
                            byte[] send = new byte[dataSend.size()];
                            for (int i = 0, arraySize = dataSend.size(); i < arraySize; i++) {
                                send[i] = dataSend.get(i);
                            }
                            // 发送升级数据
                            DataSend.clearStream(inputStream, data);
                            outputStream.write(send);
                            // Waits up to about 5 seconds for the device to answer the frame;
                            // silence ends the upgrade with status 3, otherwise the answer
                            // overwrites data and is parsed on the next pass.
                            for (int i = 0; i < 100; i++) {
                                if (inputStream.available() > 0) {
                                    check2 = true;
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (check2) {
                                inputStream.read(data);
                            } else {
                                status = 3;
                                break;
                            }
                            check2 = false;
                        } else if (response == 1) {
                            List<Byte> dataSend = DataGenerator.generateSendInstructionWithCrc(data, response,
                                    firmwareData, length);
                            byte[] send = new byte[dataSend.size()];
                            for (int i = 0, arraySize = dataSend.size(); i < arraySize; i++) {
                                send[i] = dataSend.get(i);
                            }
                            // 发送升级数据
                            DataSend.clearStream(inputStream, data);
                            outputStream.write(send);
                            // 判断反馈信息
                            for (int i = 0; i < 100; i++) {
                                if (inputStream.available() > 0) {
                                    check2 = true;
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (check2) {
                                inputStream.read(data);
                                // On the framed UPDATE_COMPLETE pattern the stream is drained and
                                // UPDATE_COMPLETE_ACK is written back before leaving with success;
                                // on UPDATE_FAILED the loop leaves with status 4. If neither
                                // matches, status stays 0 and the loop parses this answer again.
                                if (DataCheck
                                        .isContainData(data, DataGenerator
                                                .generateCyclicRedundancyCheck(FirmwareUpdateData.UPDATE_COMPLETE))) {
                                    status = 1;
                                    DataSend.clearStream(inputStream, data);
                                    outputStream
                                            .write(DataGenerator.generateCyclicRedundancyCheck(FirmwareUpdateData.UPDATE_COMPLETE_ACK));
                                    break;
                                } else if (DataCheck.isContainData(data,
                                        DataGenerator.generateCyclicRedundancyCheck(FirmwareUpdateData.UPDATE_FAILED))) {
                                    status = 4;
                                    break;
                                }
                            } else {
                                status = 3;
                                break;
                            }
                        } else {
                            status = 3;
                            break;
                        }
                        check2 = false;
                        if (status == 1 || status == 3 || status == 4) {
                            break;
                        }
                    }
                    // Status 2 re-enables the printer without any callback, so a cancelled upgrade
                    // is silent to the listener; status 4 falls to the default branch and reports
                    // 4, while 3 reports 6.
                    switch (status) {
                        case 1: {
                            //升级成功
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            upDateDeviceSoftWareCallback.onUpgradeSuccess();
                            break;
                        }
                        case 2: {
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            break;
                        }
                        case 3: {
                            //升级失败
                            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            break;
                        }
                        default: {
                            //升级失败
                            upDateDeviceSoftWareCallback.onUpdateAbnormal(4);
                            PrinterStatusFlag.getInstance().setEnabled(true);
                            break;
                        }
                    }
                } else {
                    //升级失败
                    PrinterStatusFlag.getInstance().setEnabled(true);
                    upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
                }
            } else {
                PrinterStatusFlag.getInstance().setEnabled(true);
                upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
            }

        } catch (IOException e) {
            e.printStackTrace();
            PrinterStatusFlag.getInstance().setEnabled(true);
            upDateDeviceSoftWareCallback.onUpdateAbnormal(6);
        }

    }
    /**
     * 打印机升级数据解析
     *
     * @param data                       接受的数据
     * @param length                     固件总长度,用来计算升级进度
     * @param upDateDeviceSoftWareCallback 监听
     * @return 0，接受成功，发送下一帧 1，数据传输完毕 -1，校验失败
     */
    public final int parseUpdateResponse(byte[] data, int length, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        // A reply must hold at least 13 bytes; only bytes 0 to 12 are examined, so extra trailing
        // bytes are ignored.
        if (data == null || data.length < 13) {
            return -1;
        }
        // Bytes 2 to 6 are fed to the check-value generator, and its first four output bytes must
        // equal bytes 7 to 10 of the reply.
        byte[] validiate = {data[2], data[3], data[4], data[5], data[6]};
        byte[] crc = DataGenerator.generateCyclicRedundancyCheckInstruction(validiate);

        // 匹配数据
        if (data[0] == (byte) 0x55 && data[1] == (byte) 0x55 && data[2] == (byte) 0x9A && data[11] == (byte) 0xAA
                && data[12] == (byte) 0xAA && data[7] == crc[0] && data[8] == crc[1] && data[9] == crc[2]
                && data[10] == crc[3]) {
            // 取出进度
            int number = ByteUtil.byte2int(data[3]) * 256 + ByteUtil.byte2int(data[4]);
            int position = number * 200;
            DecimalFormat decimalFormat;
            double progress = (double) position / (double) length;
            // 格式化结果未被使用
            decimalFormat = new DecimalFormat("#.00");
            decimalFormat.format(progress);
            int percent = (int) (progress * 100);
            // 进度不同则更新进度
            if (lastProgress != percent) {
                lastProgress = percent;
                upDateDeviceSoftWareCallback.onUpgradeProgress(String.valueOf(percent));
            }
            // 继续传输
            if (position < length) {
                return 0;
                // 传输完数据开始校验
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Reports 2 synchronously on the caller's thread and sends nothing; none of the arguments are
     * used.
     */
    @Override
    public void setMainControlPanelUpgrade(String version, String machineCode, String bleMacAddress, byte[] firmwareData,
                                           String checkSum, OutputStream outputStream, InputStream inputStream, UpDateDeviceSoftWareCallback upDateDeviceSoftWareCallback) {
        //不支持
        upDateDeviceSoftWareCallback.onUpdateAbnormal(2);
    }

    /**
     * Has no effect, since no main control panel upgrade is ever started by this class.
     */
    @Override
    public void cancelMainControlPanelUpgrade() {

    }

    /**
     * The value named password is passed straight to DataSend with no range check.
     */
    @Override
    public int setLabelMaterial(int password, OutputStream outputStream, InputStream inputStream, Callback fileWriteCallback) {
        return DataSend.setLabelMaterial(password, outputStream, inputStream, fileWriteCallback, false);
    }

    /**
     * Last whole percent reported to the callback; it is per instance, reset by
     * setUpdateFirmwareRequest and updated only inside parseUpdateResponse.
     */
    public int lastProgress;

}
