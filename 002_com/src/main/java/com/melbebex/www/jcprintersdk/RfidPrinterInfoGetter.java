/*
 * Overrides a set of ProtocolV4Printer's status queries for printers with RFID, using the same
 * request-and-parse steps as DefaultPrinterInfoGetter2: each getter sends a PrintCommands command
 * through DataSend with the last flag false and lets DataCheck read the reply. Replies that
 * contain cmdTypeZero or cmdSettingThirtyTwo map to -3 and -2, and a reply without the query
 * header maps to -1. RFID capability comes from the shared static JCPrinter.printerInfo, and the
 * RFID success-count query turns PrintStateHolder off for the length of the exchange. Queries not
 * overridden here keep the superclass behaviour.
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

/**
 * Rfid打印机的信息/状态获取实现
 */
public class RfidPrinterInfoGetter extends ProtocolV4Printer {

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Density, speed and label type return DataSend's value as it comes, each with its own
        // command and the value 8.
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8, callback, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeB, 8, callback, false);
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, callback, false);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The map always gets both keys. -2 is checked before -3, and status 0 only needs a
        // non-empty reply, even if the parsed list turns out empty.
        ArrayList printerMetresLogs = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            //设备不支持
            map.put("rfidHistoryMetresStatusCode", -2);
            map.put("rfidHistoryMetres", printerMetresLogs);
            return map;
        }
        if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            //命令不支持
            map.put("rfidHistoryMetresStatusCode", -3);
            map.put("rfidHistoryMetres", printerMetresLogs);
            return map;
        }
        if (bytes.length > 0) {
            printerMetresLogs = DataCheck.printingHistoryData(bytes, callback, false);
            map.put("rfidHistoryMetresStatusCode", 0);
        } else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", printerMetresLogs);
        return map;
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Network state is reported as -3, meaning not supported, and nothing is sent.
        return -3;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        // Only the support flag is set on the returned PrinterInfo when a marker is found; a
        // normal reply is parsed whole by DataCheck.
        byte[] bytes = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            //命令不支持
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            //设备不支持
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(bytes, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String curVersion) {
        // Without RFID support all seven keys are still present, holding empty strings and -3, so
        // callers see the same shape either way.
        if (!JCPrinter.printerInfo.isSupportRfid()) {
            HashMap<String, Object> map = new HashMap<>(7);
            map.put("RfidUuid", "");
            map.put("RfidBarCode", "");
            map.put("RfidBatchSerialNumber", "");
            map.put("RfidAllPaperMetres", -3);
            map.put("RfidUsedPaperMetres", -3);
            map.put("RfidConsumablesType", -3);
            map.put("RfidDefaultState", -3);
            return map;
        }
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false));
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return JCPrinter.printerInfo.isPrinterSupportWriteRfid();
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] bytes = PrintCommands.cmdSnQuery;
        byte[] printerDeviceBytes = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, bytes, callback, false);
        // "-3" is checked before "-2", and then "-1" is returned when the query header is missing
        // from the reply.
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
        return DataCheck.checkPrinterSn(s, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Turning PrintStateHolder off and back on surrounds only the send, so the flag is on
        // again before DataCheck parses the bytes.
        PrintStateHolder.getInstance().setEnabled(false);
        byte[] rfidMetre = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
        PrintStateHolder.getInstance().setEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(rfidMetre);
    }

}
