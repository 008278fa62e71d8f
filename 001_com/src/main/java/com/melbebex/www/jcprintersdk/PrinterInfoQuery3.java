/*
 * Answers printer information queries, sending one request per method through DataSend and
 * decoding the reply with DataCheck. Most numeric getters return the decoded number directly. The
 * software version, serial and Bluetooth address getters return "-3" when the reply contains the
 * cmdTypeZero frame, "-1" when no frame with the expected header can be parsed, and the decoded
 * text otherwise. The Bluetooth query also returns "-2" for a cmdSettingThirtyTwo frame. RFID
 * readings have their metre counts rescaled, and all capability flags are fixed answers except
 * RFID writing, which follows the shared JCPrinter.printerType.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterInfoQuery3 implements PrinterInfoGetter {


    /**
     * Density, speed and label type pass DataSend's result through unchanged; the other numeric
     * getters decode the reply with DataCheck.checkPrinterInfo.
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8, callback, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeB, 8, callback, false);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, callback, false);
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.checkPrinterInfo(13, DataSend.getPrinterPrintMode(outputStream, inputStream, PrintCommands.cmdTypeTwenty, 8, callback, false));
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.checkPrinterInfo(5, DataSend.printerLanguageGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeF, 8, callback, false));
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.checkPrinterInfo(6, DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeG, 8, callback, false));
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] tempData = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream,
                inputStream, PrintCommands.cmdTypeI, 9, callback, false);
        // The cmdTypeZero check comes first, so a reply that contains that frame gives "-3" even
        // if it also holds a version frame.
        if (DataCheck.isContainData(tempData, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        byte[] data = DataCheck.parseContainHeadData(tempData, PrintCommands.cmdTypeI);
        String result;
        if (data == null) {
            result = "-1";
        } else {
            result = DataCheck.checkPrinterSoftWareVersion(data, false);
        }
        return result;
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.checkPrinterInfo(9, DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeJ, 8, callback, false));
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] tempData = DataSend.printerSnGetterInstructionSend(outputStream,
                inputStream, PrintCommands.cmdSnQuery, 12, callback, false);
        if (DataCheck.isContainData(tempData, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        byte[] data = DataCheck.parseContainHeadData(tempData, PrintCommands.cmdSnQuery);
        String result;
        if (data == null) {
            result = "-1";
        } else {
            // Decoding of the serial reply depends on the software version number held in
            // JCPrinter.printerInfo when this runs; below 1 it uses the true flag.
            if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1) {
                result = DataCheck.checkPrinterSn(data, true);
            } else {
                result = DataCheck.checkPrinterSn(data, false);
            }
        }
        return result;
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Unlike the software version and serial queries, there is no "-3" check here; an
        // unparsable reply gives "-1".
        byte[] data = DataCheck.parseContainHeadData(DataSend.printerHardWareVersionGetterInstructionSend(outputStream,
                inputStream, PrintCommands.cmdTypeL, 9, callback, false), PrintCommands.cmdTypeL);
        String result;
        if (data == null) {
            result = "-1";
        } else {
            result = DataCheck.checkPrinterHardWareVersion(data, false);
        }
        return result;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String jobId) {
        byte[] data = DataSend.printerRFIDInfoGetterInstructionSend(outputStream,
                inputStream, callback, true);
        // The map must be non-null, since containsKey is called on it next.
        HashMap<String, Object> map = DataCheck.checkPrinterRfidParameter(data);

        // 标签状态正常时，米数换算
        if (map.containsKey("RfidDefaultState") && (int) map.get("RfidDefaultState") == 0) {
            if (map.containsKey("RfidAllPaperMetres")) {
                map.put("RfidAllPaperMetres", (int) map.get("RfidAllPaperMetres") * 10);
            }

            if (map.containsKey("RfidUsedPaperMetres")) {
                map.put("RfidUsedPaperMetres", (int) map.get("RfidUsedPaperMetres") * 10);
            }
        }

        return map;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String jobId) {
        // Always returns a list holding exactly one map, from the single RFID query.
        List<HashMap<String, Object>> rfidParametersList = new ArrayList<>();
        HashMap<String, Object> map = getPrinterRfidParameter(outputStream, inputStream, callback, jobId);
        rfidParametersList.add(map);
        return rfidParametersList;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {

        List<PrintingHistoryData> printingHistoryMetres = new ArrayList<>();
        HashMap<String, Object> dataMap = new HashMap<>(2);

        // The reply must be non-null, because its length is read next; an empty reply leaves the
        // history list empty.
        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);

        if (bytes.length > 0) {
            printingHistoryMetres = DataCheck.printingHistoryData(bytes, callback, true);
        }

        // Status code 0 means at least one history entry was decoded, and -1 means none. The list
        // itself is stored either way.
        if (printingHistoryMetres.size() > 0) {
            dataMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            dataMap.put("rfidHistoryMetresStatusCode", -1);
        }

        dataMap.put("rfidHistoryMetres", printingHistoryMetres);

        return dataMap;

    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {

        byte[] data = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);

        return DataCheck.getPrinterRfidSuccessTimes(data);

    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Always returns -3 without contacting the printer.
        return -3;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Only printer types 2050 and 2052 report RFID writing support.
        if (2050 == JCPrinter.printerType || 2052 == JCPrinter.printerType) {
            return true;
        } else {
            return false;
        }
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
        byte[] tempData = DataSend.getPrinterBluetoothAddress(outputStream,
                inputStream, PrintCommands.cmdTypeM, 13, callback, false);
        // Checks run in order, so a reply with both frames gives "-3".
        if (DataCheck.isContainData(tempData, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(tempData, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        } else {
            byte[] data = DataCheck.parseContainHeadData(tempData, PrintCommands.cmdTypeM);
            String result;
            if (data == null) {
                result = "-1";
            } else {
                result = DataCheck.checkPrinterMacAddress(data);
            }
            return result;
        }

    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] data = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        // "-3" and "-2" are recorded as flags on an otherwise empty PrinterInfo; any other reply
        // is replaced by the object that DataCheck decodes.
        if(DataCheck.isContainData(data, PrintCommands.cmdTypeZero)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
        } else if(DataCheck.isContainData(data, PrintCommands.cmdSettingThirtyTwo)){
            printerInfo.setIsSupportGetPrinterInfo(-2);
        } else {
           printerInfo = DataCheck.checkPrinterInformation(data, false);
        }
        return printerInfo;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return true;
    }
}
