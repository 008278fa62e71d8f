/*
 * Answers printer information queries over a given output and input stream pair. Each method sends
 * one instruction through DataSend and interprets the reply with DataCheck. The queries are
 * independent and share no state. The protocol version is passed to the parent constructor. Only
 * getPrintingHistory passes its Callback on; the other methods ignore it.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.BluetoothAddressResult;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Queries printer information via streams.
 */
public class PrinterInfoQuery extends PrinterInfoQueryImpl {

    public PrinterInfoQuery(int protocolVersion) {
        super(protocolVersion);
    }

    /**
     * 获取打印机SN号
     *
     * @return 打印机SN号 若获取失败 则返回"-1"
     */
    @Override
    public String getPrinterSn(OutputStream os, InputStream is, Callback mCallback) {
        String printerSn = "-1";
        byte[] head = CommandHeads.PRINTER_SN_HEAD;

        // The reply is searched for the serial-number head. Without it the default is returned,
        // and with it checkPrinterSn parses the headed bytes, passing false.
        byte[] responses = DataSend.printerSnGetterInstructionSend(os, is, head).data;
        byte[] ResultsContainHead = DataCheck.parseContainHeadData(responses, head);
        if (null == ResultsContainHead) {
            return printerSn;
        }

        printerSn = DataCheck.checkPrinterSn(ResultsContainHead, false);

        return printerSn;
    }

    /**
     * 获取耗材rfid参数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream os, InputStream is, Callback mCallback, String sn) {
        PrinterInstructionSendResult result = DataSend.printerRFIDInfoGetterInstructionSend(os, is);
        // Returns whatever map checkPrinterRfidParameter builds from the raw reply data, with no
        // check of its own.
        HashMap<String, Object> map = DataCheck.checkPrinterRfidParameter(result.data);
        return map;
    }

    /**
     * 获取打印机打印历史
     *
     * @return 打印历史
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream os, InputStream is, Callback mCallback) {
        ArrayList<String> strings = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] bytes = DataSend.printerPrintingHistorySend(os, is);
        // An empty reply skips parsing, leaving an empty list, so the status becomes -1. The
        // returned map always holds both keys.
        if (bytes.length > 0) {
            strings = DataCheck.printingHistoryData(bytes, mCallback, false);
        }
        // Status 0 means at least one history entry was parsed.
        if (strings.size() > 0) {
            map.put("rfidHistoryMetresStatusCode", 0);
        } else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", strings);
        return map;
    }

    /**
     * Both support flags are fixed to true.
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    /**
     * 获取打印机蓝牙地址
     */
    @Override
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream os, InputStream is, Callback mCallback) {
        byte[] head = CommandHeads.BLUETOOTH_ADDRESS_HEAD;
        int timeOut = 13;
        byte[] responses = DataSend.getPrinterBluetoothAddress(os, is, head, timeOut);
        // The checks run in order: not supported (-3), busy (-2), then no address head (-1). A
        // reply that is both unsupported and busy reports -3.
        if (DataCheck.isContainDataNotSupport(responses)) {
            return new BluetoothAddressResult(-3);
        }
        if (DataCheck.isContainDataBusy(responses)) {
            return new BluetoothAddressResult(-2);
        }
        byte[] ResultsContainHead = DataCheck.parseContainHeadData(responses, head);
        if (null == ResultsContainHead) {
            return new BluetoothAddressResult(-1);
        }

        String macAddress = DataCheck.checkPrinterMacAddress(ResultsContainHead);

        // TextUtils.isEmpty treats null and "" alike. Either case gives code -1 with an empty
        // string rather than null, and anything else gives code 0.
        int code = TextUtils.isEmpty(macAddress) ?
                -1 : 0;
        macAddress = TextUtils.isEmpty(macAddress) ? "" : macAddress;
        BluetoothAddressResult result = new BluetoothAddressResult(code, macAddress);
        return result;
    }


    /**
     * 获取打印机标签类型
     */
    @Override
    public int getLabelType(OutputStream os, InputStream is, Callback mCallback) {
        // Returns DataSend's integer result directly, passing the label-type head and 8.
        return DataSend.printerLabelGetterInstructionSend(os, is, CommandHeads.LABEL_TYPE_HEAD, 8);
    }

}
