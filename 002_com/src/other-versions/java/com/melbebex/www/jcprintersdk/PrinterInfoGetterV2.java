/*
 * Answers printer queries for the newer protocol with the same DataSend-then-DataCheck pattern and
 * sentinel codes as the legacy getter, differing where the device lacks a feature. Print mode is
 * fixed at 2; auto shutdown, network state, volume, Wi-Fi and test page return -3 without I/O;
 * RFID writing and material setting are reported as unsupported. RFID tag data is queried only
 * when the caller-supplied firmware version is at least 1.01. SN decoding reads the software
 * version held in the shared JCPrinter.printerInfo.
 */
package com.melbebex.www.jcprintersdk;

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
 * 新设备获取打印机信息实现
 */
public class PrinterInfoGetterV2 implements PrinterInfoGetter {
    /**
     * 返回打印机密度设置
     * @param outputStream
     * @param inputStream
     * @param callback
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback){
        // Density, speed and label type pass the DataSend result back unchanged.
        return DataSend.printerDensityGetterInstructionSend(outputStream,inputStream, PrintCommands.cmdDensityQuery, 8, callback,false);
    }

    /**
     * 返回打印机速度设置
     * @param outputStream
     * @param inputStream
     * @param callback
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback){
        return DataSend.printerSpeedGetterInstructionSend(outputStream,inputStream, PrintCommands.cmdTypeB, 8, callback,false);
    }

    /**
     * 返回标签纸类型设置
     * @param outputStream
     * @param inputStream
     * @param callback
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback){
        return  DataSend.printerLabelGetterInstructionSend(outputStream,inputStream, PrintCommands.cmdTypeC, 8, callback,false);
    }

    /**
     * 获取打印机打印方式，固定返回2
     * @param outputStream
     * @param inputStream
     * @param callback
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback){
        // Constant answer; the printer is not queried, so the streams and callback go unused.
        return 2;
        }

    /**
     * 获取打印机语言
     * @param outputStream
     * @param inputStream
     * @param callback
     */
    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback){
        // The reply goes through checkPrinterInfo with the same first argument the legacy getter
        // uses for language.
        return DataCheck.checkPrinterInfo(5, DataSend.printerLanguageGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeF, 8, callback,false));
    }

    /**
     * 获取自动关机时间，不支持
     * @param outputStream
     * @param inputStream
     * @param callback
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback){
        // Auto shutdown time is not queried on this protocol; -3 marks it as unsupported.
        return -3;
    }

    /**
     * 返回打印机固件版本信息
     *
     * @param outputStream
     * @param inputStream
     * @param callback
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback){
        byte[] param = PrintCommands.cmdTypeI;
        byte[] command = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream,param, 9, callback,false);
        // Unlike the legacy getter, no cmdTypeZero check comes before parsing, so the only failure
        // sentinel here is "-1".
        command = DataCheck.parseContainHeadData(command,param);
        if(command == null){
            return String.valueOf("-1");
        }
        return DataCheck.checkPrinterSoftWareVersion(command, false);
    }

    /**
     * 返回打印机当前电量
     * @param outputStream
     * @param inputStream
     * @param callback
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback){
        // Battery level goes through checkPrinterInfo with first argument 9, as in the legacy
        // getter.
        return DataCheck.checkPrinterInfo(9, DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeJ, 8, callback,false));
    }

    /**
     * 返回打印机SN信息
     * @param outputStream
     * @param inputStream
     * @param callback
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback){
        // The SN is requested and matched with cmdTypeTwentyOne, not the legacy cmdSnQuery.
        byte[] param =  PrintCommands.cmdTypeTwentyOne;
        byte[] command = DataSend.printerSnGetterInstructionSend(outputStream, inputStream,param, callback,false);
        command = DataCheck.parseContainHeadData(command,param);
        if(command == null){
            return String.valueOf("-1");
        }
        // Here the alternative SN decoding applies below firmware 2.0, against 1.0 in the legacy
        // getter; e.g. a stored 1.5 passes true.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return DataCheck.checkPrinterSn(command, true);
        }
        return DataCheck.checkPrinterSn(command, false);
    }


    /**
     * 返回打印机硬件版本号
     * @param outputStream
     * @param inputStream
     * @param callback
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback){
        byte[] param =  PrintCommands.cmdTypeL;
        byte[] command =  DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, param, 9, callback,false);
        // A parse failure of the cmdTypeL reply gives "-1"; no unsupported check is made.
        command = DataCheck.parseContainHeadData(command,param);
        if(command == null){
            return String.valueOf("-1");
        }
        return DataCheck.checkPrinterHardWareVersion(command, false);
    }

    /**
     * 获取RFID信息
     * @param outputStream
     * @param inputStream
     * @param callback
     * @param firmwareVersion 打印机固件版本号
     */
    @Override
    public HashMap<String,Object> getPrinterRfidParameter( OutputStream outputStream, InputStream inputStream, Callback callback, String firmwareVersion) {
        // Starts as an empty map sized for the seven placeholder keys filled on older firmware.
        HashMap<String, Object> printerRfidParameterMap = new HashMap<>(7);
        // firmwareVersion must parse as a decimal number, or Double.parseDouble throws
        // NumberFormatException; e.g. "1.01" and "1.2" query the tag, while "1.0" gets
        // placeholders.
        if(Double.parseDouble(firmwareVersion) >= 1.01){
            printerRfidParameterMap = DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
            // 累计打印
            boolean allPaperMetresIsInteger = printerRfidParameterMap.get("RfidAllPaperMetres") instanceof Integer;
            if(allPaperMetresIsInteger){
                // Non-negative counts are scaled by 10, e.g. 30 becomes 300; negative values are
                // left as they are.
                if ((int)printerRfidParameterMap.get("RfidAllPaperMetres") >= 0) {
                    printerRfidParameterMap.put("RfidAllPaperMetres", (int)printerRfidParameterMap.get("RfidAllPaperMetres")*10);
                }
            }
            // 已打印长度，仅在累计打印为整数时处理
            if(allPaperMetresIsInteger){
                if ((int)printerRfidParameterMap.get("RfidUsedPaperMetres") >= 0) {
                    printerRfidParameterMap.put("RfidUsedPaperMetres", (int)printerRfidParameterMap.get("RfidUsedPaperMetres")*10);
                }
            }
        }else{
            // Below 1.01 no command is sent: text fields become empty strings and numeric fields
            // -3.
            printerRfidParameterMap.put("RfidUuid","");
            printerRfidParameterMap.put("RfidBarCode","");
            printerRfidParameterMap.put("RfidBatchSerialNumber","");
            printerRfidParameterMap.put("RfidAllPaperMetres",-3);
            printerRfidParameterMap.put("RfidUsedPaperMetres",-3);
            printerRfidParameterMap.put("RfidConsumablesType",-3);
            printerRfidParameterMap.put("RfidDefaultState",-3);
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
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String firmwareVersion){
        // Wraps the single map in a one-element list.
        List<HashMap<String, Object>> printerRfidParameterMaps = new ArrayList<>();
        HashMap<String, Object> printerRfidParameterMap = getPrinterRfidParameter(outputStream, inputStream, callback, firmwareVersion);
        printerRfidParameterMaps.add(printerRfidParameterMap);
        return printerRfidParameterMaps;
    }

    /**
     * 获取打印历史的打印米数
     * @param outputStream
     * @param inputStream
     * @return key为 rfidHistoryMetresStatusCode（0成功，-1失败）与 rfidHistoryMetres
     */
    @Override
    public HashMap<String,Object> getPrintingHistory (OutputStream outputStream, InputStream inputStream, Callback callback){
        List<Integer> printingHistoryIntegers = new ArrayList<>();
        HashMap<String, Object> printingHistoryMap = new HashMap<>(2);
        // The last argument to the send is false here, against true in the legacy getter; the
        // parse step still receives true.
        byte[] printerHistoryBytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        if (printerHistoryBytes.length > 0) {
            printingHistoryIntegers = DataCheck.printingHistoryData(printerHistoryBytes, callback, true);
        }

        // Status 0 only when at least one entry was decoded; an empty reply or empty parse gives
        // -1 with an empty list.
        if (printingHistoryIntegers.size() > 0) {
            printingHistoryMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            printingHistoryMap.put("rfidHistoryMetresStatusCode", -1);
        }

        printingHistoryMap.put("rfidHistoryMetres", printingHistoryIntegers);
        return printingHistoryMap;
    }

    /**
     * 获取打印机RFID写入成功的次数
     * @param outputStream
     * @param inputStream
     * @return RFID写入成功的次数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The raw reply is passed straight to DataCheck, as in the legacy getter.
        HashMap<String, Object> printerRfidSuccessMap = DataCheck.getPrinterRfidSuccessTimes(DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false));
        return printerRfidSuccessMap;
    }

    /**
     * 打印机网络状态查询，不支持
     * @param outputStream
     * @param inputStream
     * @return -3
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback){
        // Network state is not queried; -3 is returned without I/O.
        return -3;
    }

    /**
     * 打印机是否支持写入RFID
     * @return false
     */
    @Override
    public boolean isPrinterSupportrWriteRfid(){
        // Always false on this protocol, whatever the printer type, unlike the type check in the
        // legacy getter.
        return false;
    }

    /**
     * 是否支持获取打印机历史打印米数
     * @return true
     */
    @Override
    public boolean isSupportGetPrinterHistory(){
        // History and RFID success counts are reported as supported, and both queries are
        // implemented above.
        return true;
    }

    /**
     * 是否支持获取打印机打印成功数量
     * @return true
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid(){
        return true;
    }

    /**
     * 获取打印机蓝牙mac地址
     *
     * @param os  发送数据通道
     * @param is  读取数据通道
     * @param callback 请求回调,返回String
     * @return 蓝牙mac地址，"-3"代表不支持，"-2"与"-1"代表获取失败
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream os, InputStream is, Callback callback) {
        byte[] param =  PrintCommands.cmdTypeM;
        byte[] macData = DataSend.getPrinterBluetoothAddress(os, is, param, 13, callback, false);
        // The checks run in a fixed order: cmdTypeZero for -3, cmdSettingThirtyTwo for -2, then
        // header parsing for -1, each returned as its decimal string.
        if (DataCheck.isContainData(macData, PrintCommands.cmdTypeZero)) {
            return String.valueOf(-3);
        }
        if (DataCheck.isContainData(macData, PrintCommands.cmdSettingThirtyTwo)) {
            return String.valueOf(-2);
        }
        macData = DataCheck.parseContainHeadData(macData,param);
        if(macData == null){
            return String.valueOf(-1);
        }
        return DataCheck.checkPrinterMacAddress(macData);
    }

    /**
     * 获取打印机信息
     *
     * @param outputStream
     * @param inputStream
     * @return 打印机信息
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printInfo = new PrinterInfo();
        byte[] bytes = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        // The two early exits return a new PrinterInfo whose only set field is the support flag;
        // otherwise DataCheck builds the result.
        if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            printInfo.setIsSupportGetPrinterInfo(-3);
            return printInfo;
        }

        if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            printInfo.setIsSupportGetPrinterInfo(-2);
            return printInfo;
        }

        return DataCheck.checkPrinterInformation(bytes, false);
    }

    /**
     * 是否支持设置打印材料
     *
     * @return true 打印机支持设置打印材料，false 打印机不支持设置打印材料
     */
    @Override
    public boolean isSupportSetMaterial() {
        // Material setting is reported as unsupported here, while the legacy getter reports true.
        return false;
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
        // The parsed reply, null included, goes to checkAreaCode with no local check.
        byte[] command = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, param, 9, callback,true);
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
        // Volume, Wi-Fi config and test page return -3 at once, without I/O.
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
        // The voice reply must carry a cmdBarcodeHeader frame, or -1 is returned; the flow matches
        // the legacy getter.
        byte[] receiveData = DataCheck.parseContainHeadData(DataSend.getDeviceVoiceSend(outputStream, inputStream), PrintCommands.cmdBarcodeHeader);
        if (receiveData == null) {
            return -1;
        }
        return DataCheck.checkVoice(receiveData);
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        // Bluetooth voice uses the cmdBarcodeFive header and the same -1 fallback.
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
     * 获取打印日志
     *
     * @param outputStream
     * @param inputStream
     * @return 空日志
     */
    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        // Returns an empty LogBean; the printer is not asked for logs.
        return new LogBean();
    }
}
