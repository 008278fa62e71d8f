/*
 * Reads printer information over raw output and input streams using the query set shared by
 * VersionedPrinterInfoGetter subclasses. Most getters send one command through DataSend and then
 * strip the reply header with DataCheck. When the reply lacks the expected header, they return
 * "-1". The serial-number parse depends on the software version cached in JCPrinter.printerInfo,
 * so the software version needs to be read first. The last three methods report fixed
 * capabilities: history and successful-RFID queries are supported, RFID writing is not.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class LegacyPrinterInfoFetcher extends VersionedPrinterInfoGetter {

    public LegacyPrinterInfoFetcher(int retryCount) {
        super(retryCount);
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream out, InputStream in, Callback callback) {
        // The reply is parsed against the same command byte that was sent. A null result means
        // that header was not found.
        byte[] infoBytes = DataCheck.parseContainHeadData(
                DataSend.printerSoftWareVersionGetterInstructionSend(out, in, PrintCommands.cmdTypeI, 9, callback, true)
                , PrintCommands.cmdTypeI
        );
        if (infoBytes == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(infoBytes, false);
    }

    @Override
    public int getLabelType(OutputStream out, InputStream in, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(out, in, PrintCommands.cmdTypeC, 8, callback, false);
    }

    @Override
    public String getPrinterSn(OutputStream out, InputStream in, Callback callback) {
        byte[] infoBytes = DataCheck.parseContainHeadData(
                DataSend.printerSnGetterInstructionSend(out, in, PrintCommands.cmdSnQuery, callback, true)
                , PrintCommands.cmdSnQuery
        );
        if (infoBytes == null) {
            return "-1";
        }
        // Chooses the serial-number format from the cached firmware version. For example, a cached
        // 0.9 parses with the flag set to true and 1.0 parses with it set to false. This is only
        // correct once the version has been stored.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.0) {
            return DataCheck.checkPrinterSn(infoBytes, true);
        }
        return DataCheck.checkPrinterSn(infoBytes, false);
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream out, InputStream in, Callback callback) {
        byte[] infoBytes = DataCheck.parseContainHeadData(
                DataSend.printerHardWareVersionGetterInstructionSend(out, in, PrintCommands.cmdTypeL, 9, callback, true)
                , PrintCommands.cmdTypeL
        );
        if (infoBytes == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(infoBytes, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream out, InputStream in, Callback callback, String printerMac) {
        // The raw RFID reply goes to DataCheck without a header check, so any error handling for a
        // bad reply lies in checkPrinterRfidParameter.
        byte[] infoBytes = DataSend.printerRFIDInfoGetterInstructionSend(out, in, callback, true);
        return DataCheck.checkPrinterRfidParameter(infoBytes);
    }

    /**
     * 获取打印历史的方法
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream out, InputStream in, Callback callback) {
        ArrayList list = new ArrayList<>();
        HashMap<String, Object> responseData = new HashMap<>(2);
        byte[] infoBytes = DataSend.printerPrintingHistorySend(out, in, callback, true);
        // History is parsed only for a non-empty reply; otherwise the list stays empty.
        if (infoBytes.length > 0) {
            list = DataCheck.printingHistoryData(infoBytes, callback, false);
        }
        // The status code is 0 when at least one history entry was parsed and -1 otherwise. The
        // list is always added, even when it is empty.
        if (list.size() > 0) {
            // 如果大于0 则说明数据是有的
            responseData.put("rfidHistoryMetresStatusCode", 0);
        } else {
            responseData.put("rfidHistoryMetresStatusCode", -1);
        }
        responseData.put("rfidHistoryMetres", list);
        return responseData;
    }

    /**
     * 获取打印机的蓝牙地址
     */
    @Override
    public String getPrinterBluetoothAddress(OutputStream outStream, InputStream inStream, Callback callback) {

        byte[] infoBytes = DataSend.getPrinterBluetoothAddress(outStream, inStream, PrintCommands.cmdTypeM, 13, callback, false);

        // Both error markers are checked on the raw reply before the header is stripped. The
        // zero-command marker gives "-3" and takes precedence over the second marker, which gives
        // "-2".
        if (DataCheck.isContainData(infoBytes, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        if (DataCheck.isContainData(infoBytes, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        // Only after both error markers are ruled out is the header located. A reply without it
        // gives "-1".
        infoBytes = DataCheck.parseContainHeadData(infoBytes, PrintCommands.cmdTypeM);

        if (infoBytes == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(infoBytes);
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }


    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

}
