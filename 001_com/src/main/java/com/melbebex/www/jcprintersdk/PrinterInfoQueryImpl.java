/*
 * Answers printer information queries by sending a request through DataSend over the given streams
 * and reading the reply with DataCheck. Failures found here come back as sentinel values rather
 * than exceptions: the string codes "-1", "-2" or "-3" for the serial and the Bluetooth address,
 * and a status of -1 inside the history map. Each query is independent and shares no state apart
 * from what the parent class holds.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PrinterInfoQueryImpl extends ModelPrinterInfoGetter {

    /**
     * 创建查询实例
     *
     * @param linkVersion 传给父类的参数
     */
    public PrinterInfoQueryImpl(int linkVersion) {
        super(linkVersion);
    }

    @Override
    public String getPrinterSn(OutputStream os, InputStream is, Callback c) {
        String result;
        byte[] buf = PrintCommands.cmdSnQuery;
        byte[] getSnTemp = DataSend.printerSnGetterInstructionSend(os, is, buf, 12, c, true);
        // The reply has to contain the serial query's command header, and without it the method
        // gives "-1" instead of a serial.
        byte[] resultArray = DataCheck.parseContainHeadData(getSnTemp, buf);
        if (resultArray == null) {
            return "-1";
        }
        result = DataCheck.checkPrinterSn(resultArray, 5);
        return result;
    }

    /**
     * 获取rfid信息
     * 功能：获取rfid信息
     *
     * @param os          输出流
     * @param is          输入流
     * @param c           回调
     * @param printerName 打印机名称
     * @return HashMap<String, Object>
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream os, InputStream is, Callback c,String printerName) {
        // The raw RFID reply goes straight to the parser, so what the map holds is decided
        // entirely by DataCheck.
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(os, is, c, true));
    }

    /**
     * 获取历史打印记录
     * 功能：获取历史打印记录
     *
     * @param os 输出流
     * @param is 输入流
     * @param c  回调
     * @return HashMap<String, Object>
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream os, InputStream is, Callback c) {
        // This starts as an empty list so that an empty reply still produces a valid map with
        // status -1 and an empty list.
        ArrayList<?> metersData = new ArrayList<>();
        HashMap<String, Object> printingCountResult = new HashMap<>(2);
        // 历史打印数据
        final byte[] metresDataTemp = DataSend.printerPrintingHistorySend(os, is, c, true);
        // A zero-length reply skips parsing, and the empty list is kept.
        if (metresDataTemp.length > 0) {
            metersData = DataCheck.printingHistoryData(metresDataTemp, c, false);
        }
        // The status is 0 when at least one history entry was parsed and -1 otherwise. The list is
        // stored under rfidHistoryMetres in both cases.
        printingCountResult.put("rfidHistoryMetresStatusCode", metersData.size() > 0 ? 0 : -1);
        printingCountResult.put("rfidHistoryMetres", metersData);
        return printingCountResult;
    }

    /**
     * 是否支持获取打印记录
     *
     * @return 默认true
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    /**
     * 是否支持打印有效性
     *
     * @return 默认true
     */
    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    /**
     * 获取蓝牙地址
     * 功能：获取蓝牙地址
     *
     * @param os 输出流
     * @param is 输入流
     * @param c  回调
     * @return String
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream os, InputStream is, Callback c) {
        String result;
        byte[] buf = PrintCommands.cmdTypeM;
        byte[] getBluetoothAddressTemp = DataSend.getPrinterBluetoothAddress(os, is, buf, 13, c, false);

        // Two marker sequences are checked before any parsing. If both are present, "-3" wins
        // because it is tested first.
        if (DataCheck.isContainData(getBluetoothAddressTemp, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        if (DataCheck.isContainData(getBluetoothAddressTemp, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }

        // The command header is located only after both marker checks pass, and if it is missing
        // the result is "-1".
        byte[] resultArray = DataCheck.parseContainHeadData(getBluetoothAddressTemp, buf);
        if (resultArray == null) {
            return "-1";
        }
        result = DataCheck.checkPrinterMacAddress(resultArray);
        return result;
    }

    /**
     * 获取标签类型
     *
     * @param os 输出流
     * @param is 输入流
     * @param c  回调
     * @return int
     */
    @Override
    public int getLabelType(OutputStream os, InputStream is, Callback c) {
        // The label type is the send helper's int result as it is, with no parsing here.
        return DataSend.printerLabelGetterInstructionSend(os, is, PrintCommands.cmdTypeC, 8, c, false);
    }
}
