/*
 * Adjusts a few queries of VersionedPrinterInfoGetter for one printer variant, still sending
 * commands through DataSend and parsing the replies with DataCheck. The serial number, RFID
 * parameter and printing history queries pass true as DataSend's last flag, while the Bluetooth
 * address and label type queries pass false. Unlike the getters in DefaultPrinterInfoGetter2, the
 * serial number and RFID parameter queries here skip the checks for the unsupported-command and
 * unsupported-device markers.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 获取信息相关的接口实现
 *
 */
public class VersionedPrinterInfoGetter3 extends VersionedPrinterInfoGetter {

    public VersionedPrinterInfoGetter3(int height) {
        // The height is only passed on to the superclass constructor.
        super(height);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] bytes = PrintCommands.cmdSnQuery;
        byte[] printerDeviceBytes = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, bytes, callback, true);
        // Any reply without the query header gives "-1"; the -3 and -2 marker checks are not
        // applied here.
        byte[] s = DataCheck.parseContainHeadData(printerDeviceBytes, bytes);
        if (s == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSn(s, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String blueToothAddress) {
        // RFID parameters are queried without first checking JCPrinter.printerInfo for RFID
        // support.
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList printerMetresLogs = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);
        if (bytes.length > 0) {
            printerMetresLogs = DataCheck.printingHistoryData(bytes, callback, false);
        }
        // The status follows the parsed list rather than the reply length: it is 0 only when at
        // least one log entry was parsed, and -1 otherwise.
        if (printerMetresLogs.size() > 0) {
            map.put("rfidHistoryMetresStatusCode", 0);
        } else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", printerMetresLogs);
        return map;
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
        byte[] bytes = PrintCommands.cmdTypeM;
        // Uses the same -3, -2 and -1 order as the string getters in the other classes, with 13
        // passed to DataSend.
        byte[] printerDeviceBytes = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, bytes, 13, callback, false);
        if (DataCheck.isContainData(printerDeviceBytes, PrintCommands.cmdTypeZero)) {
            //命令不支持
            return "-3";
        }
        //设备不支持
        if (DataCheck.isContainData(printerDeviceBytes, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] s = DataCheck.parseContainHeadData(printerDeviceBytes, bytes);
        if (s == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(s);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream,
                PrintCommands.cmdTypeC, 8, callback, false);
    }
}
