/*
 * Answers printer information queries over the given output and input streams. Most device-backed
 * methods send a command byte array through a DataSend helper and then hand the raw reply to
 * DataCheck for parsing. String results are "-3" when the reply contains
 * PrintCommands.cmdTypeZero, "-2" where cmdSettingThirtyTwo is checked and found, and "-1" when
 * header parsing fails. Some queries first read version numbers from the shared static
 * JCPrinter.printerInfo, so their outcome depends on what it holds at call time. Speed, network,
 * volume, Wi-Fi, test page, RFID and history queries return -3 placeholders or fixed values
 * without using the streams.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.LogBean;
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

public class PrinterInfoGetterImpl implements PrinterInfoGetter {

    @Override
    public int getPrinterDensity(
            OutputStream outputStream,
            InputStream inputStream,
            Callback callback
    ) {
        // The density comes straight back from the DataSend helper, which sends cmdDensityQuery;
        // no parsing happens in this class.
        return DataSend.printerDensityGetterInstructionSend(
                outputStream,
                inputStream,
                PrintCommands.cmdDensityQuery,
                8,
                callback,
                false
        );
    }

    @Override
    public int getPrinterSpeed(
            OutputStream outputStream,
            InputStream inputStream,
            Callback callback
    ) {
        // -3 is the value this class returns for a query it does not perform, as in the other
        // placeholders.
        return -3;
    }

    @Override
    public int getLabelType(
            OutputStream outputStream,
            InputStream inputStream,
            Callback callback
    ) {
        // Same pattern as the density query: the DataSend helper sends cmdTypeC and its int result
        // is returned unchanged.
        return DataSend.printerLabelGetterInstructionSend(
                outputStream,
                inputStream,
                PrintCommands.cmdTypeC,
                8,
                callback,
                false
        );
    }

    @Override
    public int getPrintMode(
            OutputStream outputStream,
            InputStream inputStream,
            Callback callback) {
        // Always 1, without contacting the printer.
        return 1;
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] input = DataSend.printerLanguageGetterInstructionSend(
                outputStream,
                inputStream,
                PrintCommands.cmdTypeF,
                8,
                callback,
                false
        );
        // The raw reply goes to DataCheck.checkPrinterInfo with selector 5; the shutdown time and
        // electricity queries below use selectors 6 and 9 for their own replies.
        return DataCheck.checkPrinterInfo(5, input);
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] input = DataSend.printerAutoShutDownTimeGetterInstructionSend(
                outputStream,
                inputStream,
                PrintCommands.cmdTypeG,
                8,
                callback,
                false
        );
        return DataCheck.checkPrinterInfo(6, input);
    }

    @Override
    public String getPrinterSoftWareVersion(
            OutputStream outputStream,
            InputStream inputStream,
            Callback callback) {
        byte[] cmdDataByte = PrintCommands.cmdTypeI;
        byte[] input = DataSend.printerSoftWareVersionGetterInstructionSend(
                outputStream,
                inputStream,
                cmdDataByte,
                9,
                callback,
                false
        );
        // This check runs before header parsing, so a reply containing cmdTypeZero yields "-3"
        // even if it also carries a valid header.
        if (DataCheck.isContainData(input, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        // parseContainHeadData is given the sent command bytes; a null result means the expected
        // header was not found and yields "-1".
        byte[] checkResultData = DataCheck.parseContainHeadData(input, cmdDataByte);
        if (checkResultData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(checkResultData, false);
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] input = DataSend.printerElectricityGetterInstructionSend(
                outputStream,
                inputStream,
                PrintCommands.cmdTypeJ,
                8,
                callback,
                false
        );
        return DataCheck.checkPrinterInfo(9, input);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The serial query needs software version number 2 or higher; below that, "-3" is returned
        // without sending anything.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2) {
            return "-3";
        }
        byte[] cmdDataByte = PrintCommands.cmdSnQuery;
        byte[] input = DataSend.printerSnGetterInstructionSend(
                outputStream,
                inputStream,
                cmdDataByte,
                callback,
                false
        );
        if (DataCheck.isContainData(input, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        byte[] checkResultData = DataCheck.parseContainHeadData(input, cmdDataByte);
        if (checkResultData == null) {
            return "-1";
        }
        // For software version numbers below 5 the serial is parsed with the flag true; for later
        // versions it is parsed with false.
        return (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 5) ?
                DataCheck.checkPrinterSn(checkResultData, true) :
                DataCheck.checkPrinterSn(checkResultData, false);
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] cmdDataByte = PrintCommands.cmdTypeL;
        byte[] input = DataSend.printerHardWareVersionGetterInstructionSend(
                outputStream,
                inputStream,
                cmdDataByte,
                9,
                callback,
                false
        );
        // Unlike the software version query, there is no cmdTypeZero check here, so every reply
        // goes straight to header parsing.
        byte[] checkResultData = DataCheck.parseContainHeadData(input, cmdDataByte);
        if (checkResultData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(checkResultData, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String batchId) {
        // A placeholder that never queries the printer: each field is an empty string or -3, and
        // batchId is ignored.
        HashMap<String, Object> resultMap = new HashMap<>(7);
        resultMap.put("RfidUuid", "");
        resultMap.put("RfidBarCode", "");
        resultMap.put("RfidBatchSerialNumber", "");
        resultMap.put("RfidAllPaperMetres", -3);
        resultMap.put("RfidUsedPaperMetres", -3);
        resultMap.put("RfidConsumablesType", -3);
        resultMap.put("RfidDefaultState", -3);
        return resultMap;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String batchId) {
        List<HashMap<String, Object>> result = new ArrayList<>();
        // Always a single-element list holding the placeholder map from getPrinterRfidParameter.
        result.add(getPrinterRfidParameter(outputStream, inputStream, callback, batchId));
        return result;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<HashMap<String, String>> printParaList = new ArrayList<>();
        HashMap<String, Object> result = new HashMap<>(2);
        // Returns status -3 with an empty list, consistent with isSupportGetPrinterHistory
        // returning false.
        result.put("rfidHistoryMetresStatusCode", -3);
        result.put("rfidHistoryMetres", printParaList);
        return result;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // A placeholder with -3 in all three counters, consistent with
        // isSupportGetPrinterSuccessRfid returning false.
        HashMap<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("RfidDefaultState", -3);
        resultMap.put("RfidReadTotalNumber", -3);
        resultMap.put("RfidReadSuccessNumber", -3);
        return resultMap;
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return false;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return false;
    }

    @Override
    public String getPrinterBluetoothAddress(
            OutputStream outputStream,
            InputStream inputStream,
            Callback callback
    ) {
        // The Bluetooth address query is gated on hardware version number 4.01, while
        // getPrinterInformation gates on the software version number.
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 4.01) {
            return "-3";
        }

        byte[] cmdDataByte = PrintCommands.cmdTypeM;
        byte[] input = DataSend.getPrinterBluetoothAddress(
                outputStream,
                inputStream,
                cmdDataByte,
                13,
                callback,
                false
        );

        // The checks run in order: cmdTypeZero gives "-3", then cmdSettingThirtyTwo gives "-2",
        // and only then does header parsing run, giving "-1" on failure.
        if (DataCheck.isContainData(input, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        if (DataCheck.isContainData(input, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] checkResultData = DataCheck.parseContainHeadData(input, cmdDataByte);
        if (checkResultData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(checkResultData);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Below software version 4.01 the result is a new PrinterInfo whose only set field is the
        // support flag -3, and nothing is sent.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 4.01) {
            PrinterInfo info = new PrinterInfo();
            info.setIsSupportGetPrinterInfo(-3);
            return info;
        }
        PrinterInfo info = new PrinterInfo();
        byte[] input = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        if (DataCheck.isContainData(input, PrintCommands.cmdTypeZero)) {
            info.setIsSupportGetPrinterInfo(-3);
            return info;
        }
        // A reply containing cmdSettingThirtyTwo yields a PrinterInfo flagged -2 instead of parsed
        // data.
        if (DataCheck.isContainData(input, PrintCommands.cmdSettingThirtyTwo)) {
            info.setIsSupportGetPrinterInfo(-2);
            return info;
        }
        // The whole reply is parsed here; unlike the string queries, no header extraction happens
        // first.
        return DataCheck.checkPrinterInformation(input, false);
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public int getAreaCode(
            OutputStream outputStream,
            InputStream inputStream,
            Callback callback
    ) {
        byte[] cmdDataByte = PrintCommands.cmdTypeO;
        // This is the only query in the class that passes true as the helper's last flag.
        // checkAreaCode receives the header-parse result directly.
        byte[] input = DataSend.printerAreaGetterInstructionSend(
                outputStream,
                inputStream,
                cmdDataByte,
                9,
                callback,
                true
        );
        byte[] checkResultData = DataCheck.parseContainHeadData(input, cmdDataByte);
        return DataCheck.checkAreaCode(checkResultData);
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-3";
    }

    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        byte[] getVoiceData = DataSend.getDeviceVoiceSend(outputStream, inputStream);
        // The device voice reply must carry cmdBarcodeHeader; if it is absent, the result is -1.
        getVoiceData = DataCheck.parseContainHeadData(getVoiceData, PrintCommands.cmdBarcodeHeader);
        if (getVoiceData == null) {
            return -1;
        }
        return DataCheck.checkVoice(getVoiceData);
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        byte[] getVoiceData = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
        // The Bluetooth voice reply is matched against cmdBarcodeFive instead; it is then decoded
        // by the same checkVoice.
        getVoiceData = DataCheck.parseContainHeadData(getVoiceData, PrintCommands.cmdBarcodeFive);
        if (getVoiceData == null) {
            return -1;
        }
        return DataCheck.checkVoice(getVoiceData);
    }

    @Override
    public int getTestPage(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        // Returns an empty LogBean with no stream traffic.
        return new LogBean();
    }
}
