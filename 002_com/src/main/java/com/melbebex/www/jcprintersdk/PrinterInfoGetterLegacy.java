/*
 * Answers printer queries for the legacy protocol by sending one command through DataSend over the
 * caller's streams and decoding the reply with DataCheck. String results use sentinels: "-3" when
 * the reply contains the cmdTypeZero pattern, "-2" when it contains cmdSettingThirtyTwo, and "-1"
 * when header parsing fails. Several features return -3 or a fixed flag without any I/O. The class
 * keeps no state of its own, but SN decoding reads the software version number held in the shared
 * JCPrinter.printerInfo, so that value decides how getPrinterSn decodes.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.bean.LogBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 旧设备获取打印机信息实现
 */
public class PrinterInfoGetterLegacy implements PrinterInfoGetter {

    /**
     * 获取打印机密度
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机密度
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Density, speed and label type are returned exactly as the DataSend helper yields them,
        // with no DataCheck step.
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8, callback, false);
    }

    /**
     * 获取打印机速度
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机速度
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeB, 8, callback, false);
    }

    /**
     * 获取打印纸类型
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印纸类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, callback, false);
    }


    /**
     * 获取打印机打印方式
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机打印方式
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The raw reply goes through DataCheck.checkPrinterInfo with a per-query first argument;
        // the same helper serves language, shutdown time and battery below.
        return DataCheck.checkPrinterInfo(13, DataSend.getPrinterPrintMode(outputStream, inputStream, PrintCommands.cmdTypeTwenty, 8, callback, false));
    }


    /**
     * 获取打印机语言
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机语言
     */
    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.checkPrinterInfo(5, DataSend.printerLanguageGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeF, 8, callback, false));
    }

    /**
     * 获取打印机自动关机时间
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机自动关机时间
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.checkPrinterInfo(6, DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeG, 8, callback, false));
    }

    /**
     * 获取打印机软件版本号
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机软件版本号，"-3"代表不支持，"-1"代表解析失败
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] param = PrintCommands.cmdTypeI;
        byte[] command = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, param, 9, callback, false);

        // The unsupported check runs on the raw reply before header parsing, so a reply containing
        // the cmdTypeZero pattern yields "-3" whatever else it holds.
        if (DataCheck.isContainData(command, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        // The reply is reduced by parseContainHeadData using the command bytes that were sent; a
        // null result is reported as "-1".
        command = DataCheck.parseContainHeadData(command, param);
        if (command == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(command, false);
    }

    /**
     * 获取打印机电量
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机电量
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.checkPrinterInfo(9, DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeJ, 8, callback, false));
    }

    /**
     * 获取打印机SN信息
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机SN信息，"-3"代表不支持，"-1"代表解析失败
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // cmdSnQuery serves both as the request and as the header looked for in the reply.
        byte[] param = PrintCommands.cmdSnQuery;
        byte[] command = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, param, callback, false);
        if (DataCheck.isContainData(command, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        command = DataCheck.parseContainHeadData(command, param);
        if (command == null) {
            return "-1";
        }
        // A stored firmware number below 1.0 selects the alternative SN decoding, e.g. 0.9 passes
        // true and 1.0 passes false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.0) {
            return DataCheck.checkPrinterSn(command, true);
        }
        return DataCheck.checkPrinterSn(command, false);
    }

    /**
     * 获取打印机硬件版本
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机硬件版本，"-1"代表解析失败
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] param = PrintCommands.cmdTypeL;
        byte[] command = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, param, 9, callback, false);
        // No unsupported check is made here: any reply goes straight to header parsing, so the
        // only failure sentinel is "-1".
        command = DataCheck.parseContainHeadData(command, param);
        if (command == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(command, false);
    }

    /**
     * 获取打印机当前连接的RFID纸张消息
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return RFID纸张信息
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String firmwareVersion) {
        // The RFID map is used as DataCheck builds it; the two metre counts are scaled only when
        // RfidDefaultState is present and equals 0.
        HashMap<String, Object> printerRfidParameterMap = DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
        if (printerRfidParameterMap.containsKey("RfidDefaultState")) {
            if ((int) printerRfidParameterMap.get("RfidDefaultState") == 0) {
                if (printerRfidParameterMap.containsKey("RfidAllPaperMetres")) {
                    // Each metre value that is present is multiplied by 10, e.g. 25 becomes 250; a
                    // missing key stays absent.
                    printerRfidParameterMap.put("RfidAllPaperMetres", ((int) printerRfidParameterMap.get("RfidAllPaperMetres")) * 10);
                }
                if (printerRfidParameterMap.containsKey("RfidUsedPaperMetres")) {
                    printerRfidParameterMap.put("RfidUsedPaperMetres", ((int) printerRfidParameterMap.get("RfidUsedPaperMetres")) * 10);
                }
            }
        }
        return printerRfidParameterMap;
    }

    /**
     * 获取打印机当前连接的RFID纸张消息列表
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return RFID纸张信息列表
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String firmwareVersion) {
        // The list form holds exactly one map, the single result from getPrinterRfidParameter.
        List<HashMap<String, Object>> printerRfidParameterMaps = new ArrayList<>();
        HashMap<String, Object> printerRfidParameterMap = getPrinterRfidParameter(outputStream, inputStream, callback, firmwareVersion);
        printerRfidParameterMaps.add(printerRfidParameterMap);
        return printerRfidParameterMaps;
    }

    /**
     * 打印机历史打印米数
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return key为 rfidHistoryMetresStatusCode（0成功，-1失败）与 rfidHistoryMetres
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        List<PrintingHistoryData> historyRfidMaps = new ArrayList<>();
        HashMap<String, Object> histroyRfidMap = new HashMap<>(2);
        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        // An empty reply skips parsing and leaves the list empty, which makes the status -1.
        if (bytes.length > 0) {
            historyRfidMaps = DataCheck.printingHistoryData(bytes, callback, true);
        }

        // Status 0 means at least one history entry was decoded; the list is stored under
        // rfidHistoryMetres in both cases and is empty on failure.
        if (historyRfidMaps.size() > 0) {
            histroyRfidMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            histroyRfidMap.put("rfidHistoryMetresStatusCode", -1);
        }

        histroyRfidMap.put("rfidHistoryMetres", historyRfidMaps);
        return histroyRfidMap;
    }

    /**
     * 获取打印机RFID写入成功的次数
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return RFID写入成功的次数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The raw reply is passed straight to DataCheck, which builds the result map.
        HashMap<String, Object> result = DataCheck.getPrinterRfidSuccessTimes(DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false));
        return result;
    }

    /**
     * 打印机网络状态查询，不支持
     *
     * @param outputStream
     * @param inputStream
     * @return -3
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Unsupported here; returns the -3 sentinel without contacting the printer.
        return -3;
    }


    /**
     * 打印机是否支持写入RFID
     *
     * @return true打印机支持写入RFID，false打印机不支持写入RFID
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Compares the shared JCPrinter.printerType against two type codes; any other type reports
        // no RFID writing.
        return 2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType;
    }

    /**
     * 是否支持获取打印机历史打印米数
     *
     * @return true 打印机支持获取历史打印米数，false 打印机不支持获取历史打印米数
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    /**
     * 是否支持获取打印机打印成功数量
     *
     * @return true 打印机支持获取打印机打印成功数量，false 打印机不支持获取打印机打印成功数量
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    /**
     * 获取打印机蓝牙MAC地址
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机蓝牙MAC地址，"-3"代表不支持，"-2"与"-1"代表获取失败
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] cmd = PrintCommands.cmdTypeM;
        byte[] receiveData = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, cmd, 13, callback, false);
        // The checks run in a fixed order: the unsupported pattern first, then cmdSettingThirtyTwo
        // for "-2", and header parsing last for "-1".
        if (DataCheck.isContainData(receiveData, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        if (DataCheck.isContainData(receiveData, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        receiveData = DataCheck.parseContainHeadData(receiveData, cmd);
        if (receiveData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(receiveData);
    }


    /**
     * 获取打印机信息
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机信息
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printInfo = new PrinterInfo();
        byte[] bytes = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        // Both early exits return a new PrinterInfo whose only set field is the support flag, -3
        // or -2.
        if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            printInfo.setIsSupportGetPrinterInfo(-3);
            return printInfo;
        }

        if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            printInfo.setIsSupportGetPrinterInfo(-2);
            return printInfo;
        }
        // A normal reply is decoded into a fresh object by DataCheck, and the local printInfo is
        // not used on this path.
        return DataCheck.checkPrinterInformation(bytes, false);
    }

    /**
     * 是否支持设置打印材料
     *
     * @return true 打印机支持设置打印材料，false 打印机不支持设置打印材料
     */
    @Override
    public boolean isSupportSetMaterial() {
        return true;
    }

    /**
     * 获取打印机区域码
     *
     * @param outputStream 输出流
     * @param inputStream  输入流
     * @return 打印机区域码
     */
    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] param = PrintCommands.cmdTypeO;
        // Unlike the string getters, there is no null check after parsing; the result, null
        // included, goes directly to checkAreaCode.
        byte[] command = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, param, 9, callback, true);
        command = DataCheck.parseContainHeadData(command, param);
        return DataCheck.checkAreaCode(command);
    }

    /**
     * 打印机音量大小，不支持
     *
     * @param outputStream
     * @param inputStream
     * @return -3
     */
    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Volume level, Wi-Fi config and test page are not queried on this protocol and return the
        // -3 sentinel at once.
        return -3;
    }

    /**
     * 获取打印机wifi信息，不支持
     *
     * @param outputStream
     * @param inputStream
     * @return "-3"
     */
    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-3";
    }

    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        // Takes no callback; the reply must contain a frame led by cmdBarcodeHeader, otherwise -1
        // is returned.
        byte[] receiveData = DataCheck.parseContainHeadData(DataSend.getDeviceVoiceSend(outputStream, inputStream), PrintCommands.cmdBarcodeHeader);
        if (receiveData == null) {
            return -1;
        }
        return DataCheck.checkVoice(receiveData);
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        // Same flow as getDeviceVoice but expects a frame led by cmdBarcodeFive.
        byte[] receiveData = DataCheck.parseContainHeadData(DataSend.getBluetoothVoiceSend(outputStream, inputStream), PrintCommands.cmdBarcodeFive);
        if (receiveData == null) {
            return -1;
        }
        return DataCheck.checkVoice(receiveData);
    }

    @Override
    public int getTestPage(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    /**
     * 获取打印机日志
     *
     * @param outputStream
     * @param inputStream
     * @return 空日志
     */
    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        // Returns an empty LogBean without contacting the printer.
        return new LogBean();
    }
}
