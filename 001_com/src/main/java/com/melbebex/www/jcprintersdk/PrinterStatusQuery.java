/*
 * Answers printer queries such as density, speed, label type, print history, device info, SN and
 * RFID data. Each one sends a request through DataSend over the given streams and turns the reply
 * into a value with DataCheck. A reply holding the cmdTypeZero or cmdSettingThirtyTwo marker is
 * mapped to -3 or -2 instead of being parsed. Before querying the device, RFID calls consult the
 * shared JCPrinter.printerInfo. The network state is never queried.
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

public class PrinterStatusQuery extends FullFeaturePrinterInfoGetter {

    /**
     * 获取打印机打印浓度
     */
    @Override
    public int getPrinterDensity(OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(os, is, PrintCommands.cmdDensityQuery, 8, callback, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream os, InputStream is, Callback callback) {

        return DataSend.printerSpeedGetterInstructionSend(os, is, PrintCommands.cmdTypeB, 8, callback, false);

    }

    /**
     * 是否支持获取 RFID 标签打印成功次数
     *
     * @return 支持：true ，else：false
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }


    /**
     * 获取打印机当前标签类型（标签模式）
     */
    @Override
    public int getLabelType(OutputStream os, InputStream is, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(os, is, PrintCommands.cmdTypeC, 8, callback, false);
    }

    /**
     * 获取打印机连续打印历史
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream os, InputStream is, Callback callback) {
        HashMap<String, Object> printerInformation = new HashMap<>(2);
        // Both markers are checked before parsing. cmdSettingThirtyTwo is tested first here, so a
        // reply holding both is reported as -2.
        byte[] responseData = DataSend.printerPrintingHistorySend(os, is, callback, false);
        if (DataCheck.isContainData(responseData, PrintCommands.cmdSettingThirtyTwo)) {
            printerInformation.put("rfidHistoryMetresStatusCode", -2);
            printerInformation.put("rfidHistoryMetres", new ArrayList<>());
            return printerInformation;
        } else if (DataCheck.isContainData(responseData, PrintCommands.cmdTypeZero)) {
            printerInformation.put("rfidHistoryMetresStatusCode", -3);
            //获取连续打印历史笔数为0
            printerInformation.put("rfidHistoryMetres", new ArrayList<>());
            return printerInformation;
        }

        ArrayList printingHistory;
        //判空
        if (responseData.length > 0) {
            // Status 0 means the reply was parsed into a list, and -1 means the device sent
            // nothing back. Every path puts both keys into the map, so readers need not handle a
            // missing key.
            printingHistory = DataCheck.printingHistoryData(responseData, callback, false);

            printerInformation.put("rfidHistoryMetresStatusCode", 0);
        } else {
            //无连续打印历史
            printerInformation.put("rfidHistoryMetresStatusCode", -1);
            printingHistory = new ArrayList<>();
        }
        printerInformation.put("rfidHistoryMetres", printingHistory);
        return printerInformation;
    }

    /**
     * 获取打印机网络状态
     */

    @Override
    public int getPrinterNetworkState(OutputStream os, InputStream is, Callback callback) {
        // This always returns -3 without touching the streams. The RFID parameter path below uses
        // the same -3 when printerInfo reports no RFID support.
        return -3;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }


    /**
     * 获取打印机详细信息
     */

    @Override
    public PrinterInfo getPrinterInformation(OutputStream os, InputStream is, Callback callback) {
        PrinterInfo printerInformation = new PrinterInfo();
        byte[] responseData = DataSend.getPrinterInformation(os, is, callback, false);
        // Unlike the history query, cmdTypeZero is tested first here, so a reply with both markers
        // gives -3. On both marker paths the returned PrinterInfo has only its support flag set.
        if (DataCheck.isContainData(responseData, PrintCommands.cmdTypeZero)) {
            printerInformation.setIsSupportGetPrinterInfo(-3);
            return printerInformation;
        } else if (DataCheck.isContainData(responseData, PrintCommands.cmdSettingThirtyTwo)) {
            printerInformation.setIsSupportGetPrinterInfo(-2);
            return printerInformation;
        }
        return DataCheck.checkPrinterInformation(responseData, false);
    }

    /**
     * 获取打印机 RFID 参数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream os, InputStream is, Callback callback, String operation) {
        // Support is read from the cached printerInfo, so nothing is sent when RFID is
        // unsupported. The map then has empty strings for the three text keys and -3 for the four
        // numeric keys.
        if (!JCPrinter.printerInfo.isSupportRfid()) {
            HashMap<String, Object> paramMap = new HashMap<>(7);
            paramMap.put("RfidUuid", "");
            paramMap.put("RfidBarCode", "");
            paramMap.put("RfidBatchSerialNumber", "");
            paramMap.put("RfidAllPaperMetres", -3);
            paramMap.put("RfidUsedPaperMetres", -3);
            paramMap.put("RfidConsumablesType", -3);
            paramMap.put("RfidDefaultState", -3);
            return paramMap;
        }
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(os, is, callback, false));
    }

    /**
     * 判断打印机是否支持写入rfid
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return JCPrinter.printerInfo.isPrinterSupportWriteRfid();
    }

    /**
     * 获取打印机 SN 码
     */
    @Override
    public String getPrinterSn(OutputStream os, InputStream is, Callback callback) {
        // Results are strings. The two marker replies give -3 and -2, a reply without the
        // cmdSnQuery head gives -1, and otherwise the SN is parsed from the payload after that
        // head.
        byte[] responseData = DataSend.printerSnGetterInstructionSend(os, is, PrintCommands.cmdSnQuery, 12, callback, false);
        if (DataCheck.isContainData(responseData, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(responseData, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        //返回的数据不含代码头则为报错数据
        byte[] sloganContent;//主要内容
        if ((sloganContent = DataCheck.parseContainHeadData(responseData, PrintCommands.cmdSnQuery)) == null) {
            return "-1";
        } else {
            return DataCheck.checkPrinterSn(sloganContent, false);
        }
    }

    /**
     * 获取打印机 RFID 标签的打印次数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream os, InputStream is, Callback callback) {
        //禁用前台状态监听
        PrinterStatusFlag.getInstance().setEnabled(false);
        // The foreground status listener is switched off before the request and on again once the
        // reply has been read, so it stays disabled while this query waits on the streams.
        byte[] responseData = DataSend.getPrinterRfidSuccessTimes(os, is, callback, false);
        //启用前台状态监听
        PrinterStatusFlag.getInstance().setEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(responseData);
    }
}
