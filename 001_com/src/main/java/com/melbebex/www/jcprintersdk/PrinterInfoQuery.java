/*
 * Answers printer-setting queries by sending a command through DataSend and parsing the reply with
 * DataCheck. Each method stands alone on the streams the caller passes in. The string getters
 * share one reply rule: "-3" when the reply contains cmdTypeZero, "-2" when it contains
 * cmdSettingThirtyTwo, "-1" when nothing follows the expected header, otherwise the parsed text.
 * Some answers are fixed without contacting the printer: speed and language give -3, print mode
 * gives 1, printer information gives a -3 flag, and RFID writing and material setting give false.
 * History and RFID-success support depend on the software version number read from
 * JCPrinter.printerInfo.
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

/**
 * 获取打印机设置信息
 */
public class PrinterInfoQuery implements PrinterInfoGetter {
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The density command is sent, and its int result comes straight from DataSend.
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8, callback, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Speed cannot be queried on this printer family, so -3 is returned without sending
        // anything.
        return -3;
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The label type is queried with cmdTypeC, and the DataSend result is returned unchanged.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, callback, false);
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Always reports print mode 1 without asking the printer.
        return 1;
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // A busy check comes first. Results -2 and -1 are passed back unchanged; any other result
        // goes on to the shutdown-time query.
        int result = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (result == -2) {
            return -2;
        } else if (result == -1) {
            return -1;
        }
        byte[] shutDownTime = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeG, 8, callback, false);
        // The raw reply is handed to checkPrinterInfo with 6, and its int is returned as the time.
        int time = DataCheck.checkPrinterInfo(6, shutDownTime);
        return time;
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] response = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeI, 9, callback, false);
        // cmdTypeZero is tested before cmdSettingThirtyTwo, so a reply holding both gives "-3".
        // The other string getters use the same order.
        if (DataCheck.isContainData(response, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(response, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        // Only the block after the cmdTypeI header is passed on for version parsing.
        byte[] content = DataCheck.parseContainHeadData(response, PrintCommands.cmdTypeI);
        if (content == null) {
            return "-1";
        }
        String version = DataCheck.checkPrinterSoftWareVersion(content, false);
        return version;
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The status flag is off only for the exchange and back on before parsing, so the parse
        // step does not depend on it.
        PrinterStatusFlag.getInstance().setEnabled(false);
        byte[] response = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeJ, 8, callback, false);
        PrinterStatusFlag.getInstance().setEnabled(true);
        // The electricity level is read from the reply by checkPrinterInfo with 9.
        int electricity = DataCheck.checkPrinterInfo(9, response);
        return electricity;
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] bytes = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdSnQuery, 12, callback, false);
        if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] content = DataCheck.parseContainHeadData(bytes, PrintCommands.cmdSnQuery);
        if (content == null) {
            return "-1";
        }
        // Software versions below 2.0 parse the serial with the older layout flag set to true; 2.0
        // and above pass false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            String oldSn = DataCheck.checkPrinterSn(content, true);
            return oldSn;
        }
        String sn = DataCheck.checkPrinterSn(content, false);
        return sn;
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] bytes = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeL, 9, callback, false);
        if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] content = DataCheck.parseContainHeadData(bytes, PrintCommands.cmdTypeL);
        if (content == null) {
            return "-1";
        }
        // The hardware version text comes from the block after the cmdTypeL header.
        String hardWareVersion = DataCheck.checkPrinterHardWareVersion(content, false);
        return hardWareVersion;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String param) {
        // The RFID reply is passed straight to the parser, without the "-3", "-2" or "-1" checks
        // the string getters make.
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false));
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String param) {
        // Untyped list holding exactly one map, the single result of getPrinterRfidParameter.
        List list = new ArrayList();
        list.add(getPrinterRfidParameter(outputStream, inputStream, callback, param));
        return list;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        List<PrintingHistoryData> historyMetres = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // Below version 1.19 no command is sent: the map reports -3 with an empty list.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.19) {
            map.put("rfidHistoryMetresStatusCode", -3);
            map.put("rfidHistoryMetres", historyMetres);
            return map;
        }
        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        // Unlike the string getters, cmdSettingThirtyTwo is tested first here, so a reply
        // containing both patterns gives -2.
        if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            map.put("rfidHistoryMetresStatusCode", -2);
            map.put("rfidHistoryMetres", historyMetres);
            return map;
        } else if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            map.put("rfidHistoryMetresStatusCode", -3);
            map.put("rfidHistoryMetres", historyMetres);
            return map;
        }

        // A non-empty reply is parsed into history records with status 0. An empty reply gives -1
        // and an empty list.
        if (bytes.length > 0) {
            //解析rfid值获取打印历史
            List<PrintingHistoryData> lastPrintedData = DataCheck.printingHistoryData(bytes, callback, false);
            historyMetres = lastPrintedData;
            map.put("rfidHistoryMetresStatusCode", 0);
        } else {
            map.put("rfidHistoryMetresStatusCode", -1);
        }
        map.put("rfidHistoryMetres", historyMetres);
        return map;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // As with electricity, the status flag is off only while the command and reply are
        // exchanged.
        PrinterStatusFlag.getInstance().setEnabled(false);
        byte[] response = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
        PrinterStatusFlag.getInstance().setEnabled(true);
        HashMap rfidSuccessTimes = DataCheck.getPrinterRfidSuccessTimes(response);
        return rfidSuccessTimes;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // RFID writing is reported unsupported without asking the printer.
        return false;
    }


    @Override
    public boolean isSupportGetPrinterHistory() {
        // Uses the same 1.19 threshold that getPrintingHistory checks before sending its command.
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The reply is checked against the same codes as the other string getters before the
        // address is parsed from the cmdTypeM block.
        byte[] bytes = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrintCommands.cmdTypeM, 13, callback, false);
        if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] content = DataCheck.parseContainHeadData(bytes, PrintCommands.cmdTypeM);
        if (content == null) {
            return "-1";
        }
        String address = DataCheck.checkPrinterMacAddress(content);
        return address;
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No command is sent; a fresh PrinterInfo with its support flag at -3 is returned.
        PrinterInfo printerInfo = new PrinterInfo();
        printerInfo.setIsSupportGetPrinterInfo(-3);
        return printerInfo;
    }

    @Override
    public boolean isSupportSetMaterial() {
        // Material setting is reported unsupported without contacting the printer.
        return false;
    }
}
