/*
 * Answers printer queries for this protocol by sending a request through DataSend over the given
 * streams and then either returning the sender's int, parsing the raw reply with DataCheck, or
 * returning a fixed value. The density, speed and label-type queries each pass a PrintCommands
 * command, the value 8 and false to a DataSend sender. The history and information queries first
 * scan the raw reply for two PrintCommands byte sequences and return early with a status code
 * before any parsing. The RFID answers depend on the shared JCPrinter.printerInfo rather than on
 * any state kept here.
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

public class ProtocolV4Printer extends PrinterInfoGetterV1 {

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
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
        // Starts empty so that every early return still stores a list under "rfidHistoryMetres";
        // it is replaced only when a non-empty reply is parsed.
        ArrayList rfidHistoryMetres = new ArrayList<>();
        HashMap<String, Object> result = new HashMap(2);
        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        // Order matters: a reply containing cmdSettingThirtyTwo yields status -2 before the
        // cmdTypeZero check (status -3) is tried, and parsing happens only when neither sequence
        // is present.
        if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            result.put("rfidHistoryMetresStatusCode", -2);
            result.put("rfidHistoryMetres", rfidHistoryMetres);
            return result;
        }
        if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            result.put("rfidHistoryMetresStatusCode", -3);
            result.put("rfidHistoryMetres", rfidHistoryMetres);
            return result;
        }
        // An empty reply skips parsing and reports -1 with the empty list; a non-empty one reports
        // 0 with whatever printingHistoryData returns.
        if (bytes.length > 0) {
            rfidHistoryMetres = DataCheck.printingHistoryData(bytes, callback, false);
            result.put("rfidHistoryMetresStatusCode", 0);
        } else {
            result.put("rfidHistoryMetresStatusCode", -1);
        }
        result.put("rfidHistoryMetres", rfidHistoryMetres);
        return result;
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Always -3 without touching the streams.
        return -3;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfoBean = new PrinterInfo();
        byte[] bytes = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        // The checks run in the reverse order of getPrintingHistory, cmdTypeZero first (-3), then
        // cmdSettingThirtyTwo (-2); otherwise the object built by checkPrinterInformation is
        // returned and printerInfoBean is discarded.
        if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            printerInfoBean.setIsSupportGetPrinterInfo(-3);
            return printerInfoBean;
        }
        if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            printerInfoBean.setIsSupportGetPrinterInfo(-2);
            return printerInfoBean;
        }
        return DataCheck.checkPrinterInformation(bytes, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String commandCode) {
        // When the shared printer info reports no RFID support nothing is sent: the three text
        // keys hold empty strings and the four numeric keys hold -3.
        if (!JCPrinter.printerInfo.isSupportRfid()) {
            HashMap<String, Object> printerRFIDInfoBean = new HashMap<>(7);
            printerRFIDInfoBean.put("RfidUuid", "");
            printerRFIDInfoBean.put("RfidBarCode", "");
            printerRFIDInfoBean.put("RfidBatchSerialNumber", "");
            printerRFIDInfoBean.put("RfidAllPaperMetres", -3);
            printerRFIDInfoBean.put("RfidUsedPaperMetres", -3);
            printerRFIDInfoBean.put("RfidConsumablesType", -3);
            printerRFIDInfoBean.put("RfidDefaultState", -3);
            return printerRFIDInfoBean;
        }
        byte[] bytes = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false);
        return DataCheck.checkPrinterRfidParameter(bytes);
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Reads the global JCPrinter.printerInfo, so the answer follows whatever info was last
        // stored there.
        return JCPrinter.printerInfo.isPrinterSupportWriteRfid();
    }
}
