/*
 * Queries printer details over the given streams. Each getter sends one PrintCommands instruction
 * through DataSend, strips the response header with DataCheck.parseContainHeadData, and parses
 * what remains. A null after header stripping means the exchange failed, reported as "-1" for
 * strings or status -1 for the address result. The serial-number parser picks its mode from the
 * software version number held in the shared OldPrinter.sPrinterInfo. History and RFID-success
 * queries both report as supported.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.BluetoothAddressResult;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class OldPrinterInfoReader extends PrinterInfoQueryImpl {

    public OldPrinterInfoReader(int count) {
        super(count);
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] businessInstruction = PrintCommands.cmdTypeI;
        // The count argument (9 here, 8 and 13 below) is passed to DataSend as given. The header
        // is then checked against the same instruction that was sent.
        byte[] printerSendData = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, businessInstruction, 9);
        printerSendData = DataCheck.parseContainHeadData(printerSendData,businessInstruction);
        if (printerSendData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(printerSendData, false);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] businessInstruction = PrintCommands.cmdTypeC;
        // The label type comes straight from DataSend, with no header check here.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, businessInstruction, 8);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] businessInstruction = PrintCommands.cmdSnQuery;
        byte[] printerSendData = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, businessInstruction).data;
        printerSendData = DataCheck.parseContainHeadData(printerSendData,businessInstruction);
        if (printerSendData == null) {
            return "-1";
        }
        // Versions below 1.0, such as 0.9, parse with the flag true; 1.0 and above use false.
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 1.0) {
            return DataCheck.checkPrinterSn(printerSendData, true);
        } else {
            return DataCheck.checkPrinterSn(printerSendData, false);
        }
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] businessInstruction = PrintCommands.cmdTypeL;
        byte[] printerSendData = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, businessInstruction, 9);
        printerSendData = DataCheck.parseContainHeadData(printerSendData,businessInstruction);
        if (printerSendData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(printerSendData, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String qrcode) {
        // The raw RFID response is parsed without a header check.
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream).data);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<?> printerHistoryData = new ArrayList<>();
        HashMap<String, Object> printHistoryMap = new HashMap<>(2);
        byte[] printerSendData = DataSend.printerPrintingHistorySend(outputStream, inputStream);
        // An empty response skips parsing and leaves the list empty.
        if (printerSendData.length > 0) {
            printerHistoryData = DataCheck.printingHistoryData(printerSendData, callback, false);
        }
        // The map always holds both keys. The status code is -1 for an empty list and 0 otherwise,
        // so a printer with no history also reports -1.
        if (printerHistoryData.isEmpty()) {
            printHistoryMap.put("rfidHistoryMetresStatusCode", -1);
        } else {
            printHistoryMap.put("rfidHistoryMetresStatusCode", 0);
        }
        printHistoryMap.put("rfidHistoryMetres", printerHistoryData);
        return printHistoryMap;
    }

    @Override
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] businessInstruction = PrintCommands.cmdTypeM;
        byte[] macAddressData = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, businessInstruction, 13);
        // Not-supported and busy markers are checked on the raw response before the header is
        // stripped. Not-supported is checked first, so a response carrying both yields -3.
        boolean notSupport = DataCheck.isContainDataNotSupport(macAddressData);
        if (notSupport) {
            return new BluetoothAddressResult(-3); // 功能不支持
        }

        boolean containBusyData = DataCheck.isContainDataBusy(macAddressData);
        if (containBusyData) {
            return new BluetoothAddressResult(-2); // 打印机繁忙
        }

        macAddressData = DataCheck.parseContainHeadData(macAddressData,businessInstruction);
        if (macAddressData == null) {
            return new BluetoothAddressResult(-1); // 传输失败
        }

        // 解析数据
        String macAddress = DataCheck.checkPrinterMacAddress(macAddressData);
        // A response that passes the header check but parses to an empty address still reports -1,
        // with an empty string rather than null.
        int statusCode = TextUtils.isEmpty(macAddress) ? -1 : 0;
        macAddress = TextUtils.isEmpty(macAddress) ? "" : macAddress;
        return new BluetoothAddressResult(statusCode, macAddress);
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }


    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }
}
