/*
 * Queries a connected printer over a pair of streams. Each method sends a command through DataSend
 * and parses the reply with DataCheck, turning failures into sentinel values instead of
 * exceptions. Serial-number and Bluetooth-address replies must carry the command's header, checked
 * by parseContainHeadData. Printing history comes back as a map holding a status code and a list
 * of metres, and both support flags report true.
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
 * description: 通用的打印机信息查询实现,支持打印历史与RFID查询
 */
public class GenericPrinterInfo extends PrinterInfoQueryImpl {

    public GenericPrinterInfo(int type) {
        super(type);
    }

    @Override
    public String getPrinterSn(OutputStream os, InputStream is, Callback callback) {
        byte[] command = PrintCommands.cmdSnQuery;
        // The reply bytes come from the result's data field; a reply without the expected header
        // gives the string "-1".
        byte[] rawDataSend = DataSend.printerSnGetterInstructionSend(os, is, command).data;
        byte[] printSnData = DataCheck.parseContainHeadData(rawDataSend, command);
        if (printSnData == null) {
            return "-1";
        } else {
            return DataCheck.checkPrinterSn(printSnData, false);
        }
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream os, InputStream is, Callback callback, String cmd) {
        // The cmd argument is not passed on; the raw reply goes straight to the RFID parser.
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(os, is).data);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream os, InputStream is, Callback callback) {
        // Starts empty so the map always holds a list; an empty reply skips parsing.
        ArrayList<Long> rfidHistoryMetres = new ArrayList<>();
        HashMap<String, Object> printHttpParams = new HashMap<>(2);
        byte[] rfidHistoryMetresData = DataSend.printerPrintingHistorySend(os, is);
        if (rfidHistoryMetresData.length > 0) {
            rfidHistoryMetres = DataCheck.printingHistoryData(rfidHistoryMetresData, callback, false);
        }
        // Status 0 means at least one entry was parsed, and -1 means none, whether the reply was
        // empty or nothing parsed.
        if (rfidHistoryMetres.size() > 0) {
            printHttpParams.put("rfidHistoryMetresStatusCode", 0);
        } else {
            printHttpParams.put("rfidHistoryMetresStatusCode", -1);
        }
        printHttpParams.put("rfidHistoryMetres", rfidHistoryMetres);
        return printHttpParams;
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
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream os, InputStream is, Callback callback) {
        byte[] command = PrintCommands.cmdTypeM;
        byte[] rawAddressData = DataSend.getPrinterBluetoothAddress(os, is, command, 13);
        // The query passes 13 to DataSend. A not-supported reply is checked before a busy one (-3,
        // then -2), then -1 for a missing header or an empty address, and 0 with the address
        // otherwise.
        if (DataCheck.isContainDataNotSupport(rawAddressData)) {
            //不支持
            return new BluetoothAddressResult(-3);
        }
        if (DataCheck.isContainDataBusy(rawAddressData)) {
            //忙碌
            return new BluetoothAddressResult(-2);
        }
        byte[] addressData = DataCheck.parseContainHeadData(rawAddressData, command);
        if (addressData == null) {
            return new BluetoothAddressResult(-1);
        }
        String address = DataCheck.checkPrinterMacAddress(addressData);
        // An empty or null parsed address gives code -1 with an empty string, so callers never
        // receive a null address.
        int code = TextUtils.isEmpty(address) ? -1 : 0;
        if (TextUtils.isEmpty(address)) {
            address = "";
        }
        return new BluetoothAddressResult(code, address);
    }

    @Override
    public int getLabelType(OutputStream os, InputStream is, Callback callback) {
        // The int from DataSend is returned unchanged.
        return DataSend.printerLabelGetterInstructionSend(os, is, PrintCommands.cmdTypeC, 8);
    }

}
