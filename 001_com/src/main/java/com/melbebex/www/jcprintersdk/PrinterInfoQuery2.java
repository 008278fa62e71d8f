/*
 * Reads printer information for one model family by sending a query through DataSend and decoding
 * the reply with DataCheck. Failures come back as string codes ("-1", "-2", "-3") or, for history,
 * as an empty list with status -1. Both the history and RFID queries are declared supported.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PrinterInfoQuery2 extends ModelPrinterInfoGetter {

    public PrinterInfoQuery2(int versionPrinterModel) {
        super(versionPrinterModel);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callbacks) {
        byte[] head = PrintCommands.cmdSnQuery;
        // The command bytes double as the header to search for in the reply. parseContainHeadData
        // returns null when the header is not found, which gives "-1"; otherwise the serial is
        // decoded starting at offset 5.
        byte[] datas = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, head, 12, callbacks, true);
        datas = DataCheck.parseContainHeadData(datas, head);
        if (datas == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSn(datas, 5);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String key) {
        // The raw reply goes straight to DataCheck, which builds the returned map.
        byte[] bytes = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true);
        return DataCheck.checkPrinterRfidParameter(bytes);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Starts with an empty list, so an empty reply still yields a map with both keys.
        ArrayList<?> list = new ArrayList<>();
        HashMap<String, Object> hashMap = new HashMap<>(2);
        byte[] reply = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        if (reply.length > 0) {
            list = DataCheck.printingHistoryData(reply, callback, false);
        }
        // Status is 0 only when at least one history entry was parsed. Otherwise it is -1, and the
        // empty list is still stored.
        if (list.size() > 0) {
            hashMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            hashMap.put("rfidHistoryMetresStatusCode", -1);
        }
        hashMap.put("rfidHistoryMetres", list);
        return hashMap;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] head = PrintCommands.cmdTypeM;
        byte[] datas = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, head, 13, callback, false);
        // Order matters here. A reply containing cmdTypeZero gives "-3" before cmdSettingThirtyTwo
        // is checked for "-2", and only then is the address parsed after the head bytes.
        if (DataCheck.isContainData(datas, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(datas, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        } else {
            byte[] dataM = DataCheck.parseContainHeadData(datas, head);
            if (dataM == null) {
                return "-1";
            }
            return DataCheck.checkPrinterMacAddress(dataM);
        }
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns DataSend's integer result directly, with no decoding here.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, callback, false);
    }



}
