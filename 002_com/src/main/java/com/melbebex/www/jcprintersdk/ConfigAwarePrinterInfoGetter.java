/*
 * Answers printer-information queries by sending commands over the given streams with DataSend and
 * decoding the replies with DataCheck. A ConfigBean decides which queries are sent at all: its
 * string fields hold one character per feature, and a '0' at the relevant position, or a missing
 * config, makes a method return a fixed code without any I/O. The config comes from setConfigBean
 * or the public field and is read on every call. The string getters share one reply pattern that
 * maps special replies to "-3", "-2" or "-1" before decoding. Some queries also switch the shared
 * PrintStateHolder off.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.util.DataResolveUtil;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 根据打印机配置信息获取打印机信息
 */
public class ConfigAwarePrinterInfoGetter implements PrinterInfoGetter {
    /**
     * 打印机配置信息
     */
    public ConfigBean configBean;

    /**
     * 获取打印机当前打印浓度
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return 状态码
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        // Returns DataSend's result unchanged; the speed and label-type getters below follow the
        // same shape with their own commands.
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8, printerLogAdapter, false);
    }

    /**
     * 获取打印机的打印速度
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return 状态码
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeB, 8, printerLogAdapter, false);
    }

    /**
     * 获取打印机当前打印的标签类型
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return 打印机当前标签类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, printerLogAdapter, false);
    }

    /**
     * 根据配置获取打印模式
     * 配置首位为 '1' 返回 1，否则第二位为 '1' 返回 2，其余返回 1
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        // Makes no printer I/O. A one-character printerModel that is not '1' makes charAt(1) throw
        // StringIndexOutOfBoundsException. For example, "01" gives 2 and "00" gives 1.
        if (configBean != null && !TextUtils.isEmpty(configBean.printerModel)) {
            if (configBean.printerModel.charAt(0) == '1') {
                return 1;
            } else if (configBean.printerModel.charAt(1) == '1') {
                return 2;
            } else {
                return 1;
            }
        }
        return 1;
    }

    /**
     * 获取打印机自动关机时间
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return 时间
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        // The raw reply is passed to DataCheck.checkPrinterInfo together with the constant 6; the
        // language getter (5) and the battery getter (9) use the same shape.
        return DataCheck.checkPrinterInfo(
                6,
                DataSend.printerAutoShutDownTimeGetterInstructionSend(
                        outputStream,
                        inputStream,
                        PrintCommands.cmdTypeG,
                        8,
                        printerLogAdapter,
                        false)
        );
    }

    /**
     * 获取打印机打印语言
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return 打印语言
     */
    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        return DataCheck.checkPrinterInfo(
                5,
                DataSend.printerLanguageGetterInstructionSend(
                        outputStream,
                        inputStream,
                        PrintCommands.cmdTypeF,
                        8,
                        printerLogAdapter,
                        false)
        );
    }

    /**
     * 获取打印机软件版本号
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return 版本号
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        byte[] command = PrintCommands.cmdTypeI;
        byte[] data = DataSend.printerSoftWareVersionGetterInstructionSend(
                outputStream,
                inputStream,
                command,
                9,
                printerLogAdapter,
                false);
        // Reply handling shared by the string getters. A reply containing cmdTypeZero gives "-3"
        // and is tested first, and one containing cmdSettingThirtyTwo gives "-2". A reply without
        // the command header gives "-1", and only otherwise is the payload decoded.
        if (DataCheck.isContainData(data, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(data, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] parseData = DataCheck.parseContainHeadData(data, command);
        if (parseData == null) {
            return "-1";
        } else {
            return DataCheck.checkPrinterSoftWareVersion(parseData, false);
        }
    }

    /**
     * 获取打印机当前电量
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return 电量
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        // Switches the shared PrintStateHolder off before sending the battery query.
        PrintStateHolder.getInstance().setEnabled(false);
        return DataCheck.checkPrinterInfo(
                9,
                DataSend.printerElectricityGetterInstructionSend(
                        outputStream,
                        inputStream,
                        PrintCommands.cmdTypeJ,
                        8, printerLogAdapter,
                        false)
        );
    }

    /**
     * 获取打印机序列号
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        byte[] command = PrintCommands.cmdSnQuery;
        // This DataSend call takes no numeric argument, unlike the version getters, but the reply
        // is handled the same way.
        byte[] data = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, command, printerLogAdapter, false);
        if (DataCheck.isContainData(data, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(data, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] parseData = DataCheck.parseContainHeadData(data, command);
        if (parseData == null) {
            return "-1";
        } else {
            return DataCheck.checkPrinterSnStr(parseData);
        }
    }

    /**
     * 获取打印机硬件版本号
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return 版本号
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        byte[] command = PrintCommands.cmdTypeL;
        byte[] data = DataSend.printerHardWareVersionGetterInstructionSend(
                outputStream,
                inputStream,
                command,
                9,
                printerLogAdapter,
                false);
        if (DataCheck.isContainData(data, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(data, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] parseData = DataCheck.parseContainHeadData(data, command);
        if (parseData == null) {
            return "-1";
        } else {
            // Same handling as the software-version getter, but the payload is decoded as a
            // hardware version.
            return DataCheck.checkPrinterHardWareVersion(parseData, false);
        }
    }

    /**
     * 获取打印机RFID信息
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @param printModel        打印机型号
     * @return hashMap 参数信息
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter, String printModel) {
        List<HashMap<String, Object>> hashList = new ArrayList<>();

        // With no config or an empty rfidSupport, two default entries built with true are returned
        // without I/O.
        if (configBean == null || TextUtils.isEmpty(configBean.rfidSupport)) {
            hashList.add(RfidDataUtil.getDefaultRfidParam(true));
            hashList.add(RfidDataUtil.getDefaultRfidParam(true));
            return hashList;
        }
        // rfidSupport is read as at least two characters. "00" gives two default entries built
        // with false and sends nothing.
        if (configBean.rfidSupport.charAt(0) == '0' &&
                configBean.rfidSupport.charAt(1) == '0') {
            hashList.add(RfidDataUtil.getDefaultRfidParam(false));
            hashList.add(RfidDataUtil.getDefaultRfidParam(false));
        } else if (configBean.rfidSupport.charAt(1) == '1' &&
                configBean.rfidSupport.charAt(1) == '1') {
            // Both tests read the second character, so this branch runs whenever it is '1', as in
            // "01" or "11". The first entry comes from getPrinterRfidParameter and the second from
            // a separate RFID2 query.
            hashList.add(getPrinterRfidParameter(outputStream, inputStream, printerLogAdapter, printModel));
            // 再获取RFID2信息
            HashMap<String, Object> rfidParameterHashMap2 = DataCheck.checkPrinterRfidParameter2(DataSend.printerRFID2InfoGetterInstructionSend(outputStream, inputStream, printerLogAdapter, false));
            // Only when RfidDefaultState is 0 are the RFID2 paper lengths scaled by ten, so 25
            // becomes 250. The casts need Integer values in the map.
            if (rfidParameterHashMap2.containsKey("RfidDefaultState") &&
                    (int) rfidParameterHashMap2.get("RfidDefaultState") == 0) {
                if (rfidParameterHashMap2.containsKey("RfidAllPaperMetres")) {
                    rfidParameterHashMap2.put("RfidAllPaperMetres", (int) rfidParameterHashMap2.get("RfidAllPaperMetres") * 10);
                }
                if (rfidParameterHashMap2.containsKey("RfidUsedPaperMetres")) {
                    rfidParameterHashMap2.put("RfidUsedPaperMetres", (int) rfidParameterHashMap2.get("RfidUsedPaperMetres") * 10);
                }
            }
            hashList.add(rfidParameterHashMap2);
        } else {
            // Reached when the string is not "00" and its second character is not '1', as in "10";
            // the list then holds a single entry.
            hashList.add(getPrinterRfidParameter(outputStream, inputStream, printerLogAdapter, printModel));
        }
        return hashList;
    }

    /**
     * 获取打印机RFID信息
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return hashMap 参数信息
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter, String printModel) {
        // Follows the same config rules as getPrinterRfidParameters. Any string not starting with
        // "00" sends the RFID query, and only the first RFID's data is returned.
        if (configBean == null || TextUtils.isEmpty(configBean.rfidSupport)) {
            return RfidDataUtil.getDefaultRfidParam(true);
        }
        if (configBean.rfidSupport.charAt(0) == '0' &&
                configBean.rfidSupport.charAt(1) == '0') {
            return RfidDataUtil.getDefaultRfidParam(false);
        } else {
            return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, printerLogAdapter, false));
        }
    }

    /**
     * 获取打印机历史打印信息
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return hashMap 历史打印米数
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        // Every return path fills both rfidHistoryMetresStatusCode and rfidHistoryMetres; the list
        // stays empty unless a non-empty reply is decoded.
        List<PrintingHistoryData> integerList = new ArrayList<>();
        HashMap<String, Object> hashMap = new HashMap<>(2);
        byte[] printingHistoryData = DataSend.printerPrintingHistorySend(outputStream, inputStream, printerLogAdapter, false);
        // Here cmdSettingThirtyTwo (-2) is tested before cmdTypeZero (-3), the reverse of the
        // string getters, which decides the code when a reply contains both.
        if (DataCheck.isContainData(printingHistoryData, PrintCommands.cmdSettingThirtyTwo)) {
            hashMap.put("rfidHistoryMetresStatusCode", -2);
            hashMap.put("rfidHistoryMetres", integerList);
            return hashMap;
        } else if (DataCheck.isContainData(printingHistoryData, PrintCommands.cmdTypeZero)) {
            hashMap.put("rfidHistoryMetresStatusCode", -3);
            hashMap.put("rfidHistoryMetres", integerList);
            return hashMap;
        }
        // A reply with no bytes gives status -1 and an empty list; any other reply gives status 0
        // with DataCheck's decoded list.
        if (printingHistoryData.length > 0) {
            integerList = DataCheck.printingHistoryData(printingHistoryData, printerLogAdapter, false);
            hashMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            hashMap.put("rfidHistoryMetresStatusCode", -1);
        }

        hashMap.put("rfidHistoryMetres", integerList);

        return hashMap;
    }

    /**
     * 获取打印机RFID写入成功次数信息
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return hashMap 参数信息
     **/
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        // PrintStateHolder is off only while the query is sent and is switched back on before the
        // reply is decoded.
        PrintStateHolder.getInstance().setEnabled(false);
        byte[] data = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, printerLogAdapter, false);
        PrintStateHolder.getInstance().setEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(data);
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        // Fixed -3, with no I/O.
        return -3;
    }

    /**
     * 获取打印机是否支持写入RFID
     *
     * @return boolean 值
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Reads the shared static JCPrinter.printerInfo rather than configBean.
        return JCPrinter.printerInfo.isPrinterSupportWriteRfid();
    }

    /**
     * 获取打印机是否支持即时获取打印历史米数功能
     *
     * @return boolean值
     **/
    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    /**
     * 获取打印机是否支持即时获取RFID写入成功次数
     *
     * @return boolean 值
     **/
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    /**
     * 获取打印蓝牙地址
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        byte[] command = PrintCommands.cmdTypeM;
        // Reply handling matches the version getters; the payload is decoded as a MAC address
        // string.
        byte[] data = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, command, 13, printerLogAdapter, false);
        if (DataCheck.isContainData(data, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(data, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] parseData = DataCheck.parseContainHeadData(data, command);
        if (parseData == null) {
            return "-1";
        } else {
            return DataCheck.checkPrinterMacAddress(parseData);
        }
    }

    /**
     * 获取打印机信息
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return 打印机信息
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] data = DataSend.getPrinterInformation(outputStream, inputStream, printerLogAdapter, false);
        // When either marker is present, a fresh PrinterInfo carrying only the -3 or -2 flag is
        // returned; otherwise DataCheck builds the whole object.
        if (DataCheck.isContainData(data, PrintCommands.cmdTypeZero)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        } else if (DataCheck.isContainData(data, PrintCommands.cmdSettingThirtyTwo)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(data, false);
    }

    /**
     * 是否支持设置耗材
     */
    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    /**
     * 获取设备区码
     *
     * @param outputStream      输出流
     * @param inputStream       输入流
     * @param printerLogAdapter 日志
     * @return 区码
     */
    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        byte[] data = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeO, 9, printerLogAdapter, false);
        // No -2 or -3 checks here. The header-stripped payload, which is null when the header is
        // missing, goes straight to checkAreaCode.
        return DataCheck.checkAreaCode(DataCheck.parseContainHeadData(data, PrintCommands.cmdTypeO));
    }

    /**
     * 获取设备喇叭音量，不支持，固定返回 -3
     *
     * @param outputStream      输出流
     * @param inputStream       输入流
     * @param printerLogAdapter 日志
     * @return 音量数据
     */
    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        return -3;
    }

    /**
     * 获取设备配置语音播报开关状态
     *
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @return 状态码
     */
    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        // A missing config gives -1. A first voiceSupport character of '0' gives -3 without I/O,
        // and a reply lacking the cmdBarcodeHeader header gives -1.
        if (configBean == null || TextUtils.isEmpty(configBean.voiceSupport)) {
            return -1;
        }

        if (configBean.voiceSupport.charAt(0) == '0') {
            return -3;
        }

        byte[] parseData = DataCheck.parseContainHeadData(DataSend.getDeviceVoiceSend(outputStream, inputStream), PrintCommands.cmdBarcodeHeader);
        if (parseData == null) {
            return -1;
        } else {
            return DataCheck.checkVoice(parseData);
        }
    }

    /**
     * 获取配置蓝牙语音播报开关状态
     *
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @return 状态码
     */
    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        if (configBean == null || TextUtils.isEmpty(configBean.voiceSupport)) {
            return -1;
        }
        if (configBean.voiceSupport.charAt(0) == '0') {
            return -3;
        }

        // Same rules as getDeviceVoice, but the header looked for is cmdBarcodeFive.
        byte[] parseData = DataCheck.parseContainHeadData(DataSend.getBluetoothVoiceSend(outputStream, inputStream), PrintCommands.cmdBarcodeFive);
        if (parseData == null) {
            return -1;
        } else {
            return DataCheck.checkVoice(parseData);
        }
    }

    /**
     * 获取WIFI名称
     *
     * @param outputStream      打印机输出流
     * @param inputStream       打印机输入流
     * @param printerLogAdapter 日志
     * @return WIFI名称
     */
    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback printerLogAdapter) {
        // styleSupport needs at least three characters, because its third character decides the
        // query; a '0' there gives "-3" without I/O.
        if (configBean == null || TextUtils.isEmpty(configBean.styleSupport)) {
            return "-1";
        } else if (configBean.styleSupport.charAt(2) == '0') {
            return "-3";
        } else {
            byte[] getConfigurationWifi = DataSend.getConfigurationWifi(outputStream, inputStream);
            int index = DataResolveUtil.getByteIndexOf(getConfigurationWifi, PrintCommands.cmdTypeSeventyEight);
            if (index != -1) {
                // The byte three positions after the marker holds the name length, and the name
                // starts right after it. For example, a marker at 5 puts the length byte at 8, and
                // a length of 6 takes bytes 9 to 14. The length is a signed byte, so 0, 1 and any
                // value from 128 up give "-1". A length running past the buffer end throws
                // IndexOutOfBoundsException, and the bytes are decoded with the platform default
                // charset.
                byte length = getConfigurationWifi[index + 3];
                if (length > 1) {
                    return new String(getConfigurationWifi, index + 4, length);
                } else {
                    return "-1";
                }
            } else {
                return "-1";
            }
        }
    }

    /**
     * 在配置的最长时间内轮询测试页状态
     *
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @return 状态码
     */
    @Override
    public int getTestPage(OutputStream outputStream, InputStream inputStream) {
        // No config gives -1 and a testPageMaxTime of 0 gives -3, both without I/O.
        if (configBean == null) {
            return -1;
        }
        if (configBean.testPageMaxTime == 0) {
            return -3;
        }

        long startTime = System.currentTimeMillis();
        int result = 0;
        // Polls back to back with no pause until a result of -2, 0 or 1 arrives or testPageMaxTime
        // seconds pass; for example, 5 allows 5000 ms. The last result is returned, and a negative
        // limit skips the loop and returns 0.
        while ((System.currentTimeMillis() - startTime) < configBean.testPageMaxTime * 1000) {
            result = DataSend.getTestPage(outputStream, inputStream);
            if (result == -2 || result == 0 || result == 1) {
                break;
            }
        }
        return result;
    }

    /**
     * 获取打印机运行日志
     *
     * @param outputStream 打印机输出流
     * @param inputStream  打印机输入流
     * @return 运行日志
     */
    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        return DataSend.getPrinterLog(outputStream, inputStream);
    }

    /**
     * Every config-gated method reads the new config from its next call; null returns them to
     * their no-config results.
     */
    public void setConfigBean(ConfigBean configBean) {
        this.configBean = configBean;
    }
}
