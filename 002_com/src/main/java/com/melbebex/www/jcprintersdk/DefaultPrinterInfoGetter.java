/*
 * Answers printer queries by sending an instruction through DataSend and decoding the reply with
 * DataCheck. Before parsing, each raw reply is checked for two marker sequences,
 * PrintCommands.cmdTypeZero and cmdSettingThirtyTwo, which map to -3 and -2. RFID support comes
 * from the shared JCPrinter.printerInfo. The success-count query turns PrintStateHolder off for
 * its exchange. Network state always returns -3, and both support checks return true.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DefaultPrinterInfoGetter extends ProtocolV4Printer {

    /**
     * 获取浓度
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback cb) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8, cb, false);
    }

    /**
     * 获取打印速度
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback cb) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeB, 8, cb, false);
    }

    /**
     * 判断当前打印机是否支持获取 RFID 标签成功打印次数
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    /**
     * 获取标签类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback cb) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, cb, false);
    }

    /**
     * 获取打印机打印历史
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback cb) {
        // Starts with an empty list so that every return path puts a non-null "rfidHistoryMetres"
        // entry beside the status code.
        ArrayList<?> rfidHistoryMetres = new ArrayList<>();
        HashMap<String, Object> mapRfidHistoryMetres = new HashMap<>(2);

        //获取打印历史数据
        byte[] cmdPrinterPrintingHistory = DataSend.printerPrintingHistorySend(outputStream, inputStream,  cb, false);

        //检查返回的状态数据
        if (DataCheck.isContainData(cmdPrinterPrintingHistory, PrintCommands.cmdSettingThirtyTwo)) {
            mapRfidHistoryMetres.put("rfidHistoryMetresStatusCode", -2);
            mapRfidHistoryMetres.put("rfidHistoryMetres", rfidHistoryMetres);
            return mapRfidHistoryMetres;
        }

        if (DataCheck.isContainData(cmdPrinterPrintingHistory, PrintCommands.cmdTypeZero)) {
            mapRfidHistoryMetres.put("rfidHistoryMetresStatusCode", -3);
            mapRfidHistoryMetres.put("rfidHistoryMetres", rfidHistoryMetres);
            return mapRfidHistoryMetres;
        }

        //判断数据是否有效
        if (cmdPrinterPrintingHistory.length > 0) {
            //获取有效数据
            rfidHistoryMetres = DataCheck.printingHistoryData(cmdPrinterPrintingHistory, cb,  false);
            // Reached only for a non-empty reply, after it has been parsed into the list. An empty
            // reply gets -1 with the empty list.
            mapRfidHistoryMetres.put("rfidHistoryMetresStatusCode", 0);
        }else {
            mapRfidHistoryMetres.put("rfidHistoryMetresStatusCode", -1);
        }
        //返回读取数据
        mapRfidHistoryMetres.put("rfidHistoryMetres", rfidHistoryMetres);

        return mapRfidHistoryMetres;
    }

    /**
     * 获取打印机网络是否正常
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback cb) {
        return -3;
    }

    /**
     * 判断当前打印机是否支持打印历史
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    /**
     * 获取打印机信息集合
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback cb) {
        // This object is returned only on the two marker paths, carrying just the support code.
        // Otherwise checkPrinterInformation builds the result.
        PrinterInfo printerInfo = new PrinterInfo();

        //获取打印机基本信息
        byte[] cmdPrinterInformation = DataSend.getPrinterInformation(outputStream, inputStream, cb, false);

        //判断
        if (DataCheck.isContainData(cmdPrinterInformation, PrintCommands.cmdTypeZero)) {
            // A cmdTypeZero reply gives -3.
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        if (DataCheck.isContainData(cmdPrinterInformation, PrintCommands.cmdSettingThirtyTwo)) {
            // A cmdSettingThirtyTwo reply gives -2.
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }

        //检查数据并获取到打印机基本信息
        return DataCheck.checkPrinterInformation(cmdPrinterInformation,  false);
    }

    /**
     * 获取 RFID 参数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream,  Callback cb, String functionName) {
        //判断当前打印机
        if (!JCPrinter.printerInfo.isSupportRfid()) {
            // Without RFID support nothing is sent to the printer. The seven keys come back with
            // empty strings for the text fields and -3 for the numeric ones.
            HashMap<String, Object> infoMap = new HashMap<>(7);
            infoMap.put("RfidUuid", "");
            infoMap.put("RfidBarCode", "");
            infoMap.put("RfidBatchSerialNumber", "");
            infoMap.put("RfidAllPaperMetres", -3);
            infoMap.put("RfidUsedPaperMetres", -3);
            infoMap.put("RfidConsumablesType", -3);
            infoMap.put("RfidDefaultState", -3);
            return infoMap;
        }
        //获取当前指令
        byte[] printerRfidParameter = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream,  cb, false);

        // Decodes the raw reply bytes into the parameter map.
        return DataCheck.checkPrinterRfidParameter(printerRfidParameter);
    }

    /**
     * 判断当前打印机是否支持写入rfid信息
     *
     * @return true为支持
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Answered from the shared printerInfo rather than by querying the printer.
        return JCPrinter.printerInfo.isPrinterSupportWriteRfid();
    }

    /**
     * 获取打印机 SN
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream,  Callback cb) {

        //发送获取序列号指令
        byte[] cmdPrinterDatasSN = PrintCommands.cmdSnQuery;
        //接收到的数据
        byte[] printerSn = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, cmdPrinterDatasSN, cb, false);

        //判断
        if (DataCheck.isContainData(printerSn, PrintCommands.cmdTypeZero)) {
            // Status codes come back as strings ("-3", "-2", "-1"), so callers must tell them
            // apart from a real serial number.
            return -3 + "";
        }

        if (DataCheck.isContainData(printerSn, PrintCommands.cmdSettingThirtyTwo)) {
            return -2 + "";
        }

        //解析打印机SN
        byte[] containHeadData = DataCheck.parseContainHeadData(printerSn, cmdPrinterDatasSN);
        // A null result means the reply could not be matched to the SN query command's header,
        // reported as "-1".
        if (containHeadData == null) {
            return -1 + "";
        }

        //解析数据获取到SN
        return DataCheck.checkPrinterSn(containHeadData,  false);

    }

    /**
     * 获取打印机当前 RFID 标签成功打印次数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream,  Callback cb) {
        // State handling is off only for the success-count exchange and is switched back on before
        // the reply is parsed.
        PrintStateHolder.getInstance().setEnabled(false);
        //发送指令数据获取当前标签成功打印的次数
        byte[] cmdPrinterRfidSuccessTimes = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, cb, false);
        PrintStateHolder.getInstance().setEnabled(true);
        //检查并返回相关数据
        return DataCheck.getPrinterRfidSuccessTimes(cmdPrinterRfidSuccessTimes);
    }
}
