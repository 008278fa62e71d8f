/*
 * Answers printer status queries by sending a fixed command through DataSend over the given
 * streams and turning the reply into a value with DataCheck. Usually the echoed command header is
 * stripped first with parseContainHeadData. Where this class picks an error code itself, it uses
 * -1 for a missing or unparsable reply, -2 for busy and -3 for unsupported, and string methods
 * return these as text. Some answers are fixed, with no exchange, and a printerType of 0 turns off
 * the area, voice and anti-counterfeit queries. The SN query also reads the software version held
 * in the shared OldPrinter.sPrinterInfo, so its result depends on that object's state at call
 * time.
 */
package com.melbebex.www.jcprintersdk;

import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.BluetoothAddressResult;
import com.melbebex.www.jcprintersdk.bean.GetResultBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GenericPrinterInfoGetter implements PrinterInfoGetter {
    /**
     * Model selector fixed at construction. With 0, getAreaCode returns 0 and the voice and
     * anti-counterfeit methods return -3 without contacting the printer.
     */
    public int printerType;

    public GenericPrinterInfoGetter(int printerType) {
        this.printerType = printerType;
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Density, speed and label type return DataSend's integer result as is, with no DataCheck
        // step.
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeB, 8);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8);
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Fixed answer; no command is sent.
        return 2;
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The raw reply goes to DataCheck.checkPrinterInfo with first argument 5; the electricity
        // query does the same with 9.
        return DataCheck.checkPrinterInfo(5, DataSend.printerLanguageGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeF, 8));
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Reported as unsupported (-3) without sending anything; getVolumeLevel does the same.
        return -3;
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] command = PrintCommands.cmdTypeI;
        // A reply without the expected command header gives null here, which becomes the string
        // "-1".
        byte[] parseContainHeadData = DataCheck.parseContainHeadData(DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, command, 9), command);
        return parseContainHeadData == null ? "-1" : DataCheck.checkPrinterSoftWareVersion(parseContainHeadData, false);
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.checkPrinterInfo(9, DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeJ, 8));
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] command = PrintCommands.cmdSnQuery;
        byte[] parseContainHeadData = DataCheck.parseContainHeadData(DataSend.printerSnGetterInstructionSend(outputStream, inputStream, command).data, command);
        if (parseContainHeadData == null) {
            return "-1";
        }
        // A software version below 2.0, as recorded in the shared OldPrinter.sPrinterInfo, selects
        // the true variant of checkPrinterSn; 2.0 and above selects the false one.
        return OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 2.0d ?
            DataCheck.checkPrinterSn(parseContainHeadData, true) :
            DataCheck.checkPrinterSn(parseContainHeadData, false);
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] command = PrintCommands.cmdTypeL;
        byte[] parseContainHeadData = DataCheck.parseContainHeadData(DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, command, 9), command);
        return parseContainHeadData == null ? "-1" : DataCheck.checkPrinterHardWareVersion(parseContainHeadData, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // version must parse as a number, or Double.parseDouble throws. Example: "1.0" returns the
        // default parameters without a query, while "1.01" queries the printer.
        return Double.parseDouble(version) >= 1.01d ?
            DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream).data) :
            RfidDataUtil.getDefaultRfidParam(false);
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // This model reads one parameter set only, so the list always has a single entry.
        ArrayList arrayList = new ArrayList();
        arrayList.add(getPrinterRfidParameter(outputStream, inputStream, callback, version));
        return arrayList;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList history = new ArrayList<>();
        HashMap result = new HashMap(2);
        // An empty reply skips parsing, leaving the list empty and the status -1; a non-empty
        // parsed list gives status 0. Both keys are always present in the result.
        byte[] historyData = DataSend.printerPrintingHistorySend(outputStream, inputStream);
        if (historyData.length > 0) {
            history = DataCheck.printingHistoryData(historyData, callback, true);
        }
        if (history.size() > 0) {
            result.put("rfidHistoryMetresStatusCode", 0);
        } else {
            result.put("rfidHistoryMetresStatusCode", -1);
        }
        result.put("rfidHistoryMetres", history);
        return result;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.getPrinterRfidSuccessTimes(DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream).data);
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
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] command = PrintCommands.cmdTypeM;
        byte[] printerBluetoothAddress = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, command, 13);
        // Checks run in this order: not-supported (-3), then busy (-2), then a missing command
        // header (-1). Only after all three is the address extracted.
        if (DataCheck.isContainDataNotSupport(printerBluetoothAddress)) {
            return new BluetoothAddressResult(-3);
        }
        if (DataCheck.isContainDataBusy(printerBluetoothAddress)) {
            return new BluetoothAddressResult(-2);
        }
        byte[] parseContainHeadData = DataCheck.parseContainHeadData(printerBluetoothAddress, command);
        if (parseContainHeadData == null) {
            return new BluetoothAddressResult(-1);
        }
        String macAddress = DataCheck.checkPrinterMacAddress(parseContainHeadData);
        // An empty address counts as failure: code -1 with an empty string, never null.
        return new BluetoothAddressResult(TextUtils.isEmpty(macAddress) ? -1 : 0, TextUtils.isEmpty(macAddress) ? "" : macAddress);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        GetResultBean printerInformation = DataSend.getPrinterInformation(outputStream, inputStream);
        int state = printerInformation.state;
        // A non-zero transport state is stored on a fresh PrinterInfo instead of being parsed, so
        // callers read the failure from that object.
        if (state != 0) {
            printerInfo.setIsSupportGetPrinterInfo(state);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(printerInformation.data, false);
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Type 0 answers 0 without sending the command.
        if (this.printerType == 0) {
            return 0;
        }
        byte[] command = PrintCommands.cmdTypeO;
        return DataCheck.checkAreaCode(
            DataCheck.parseContainHeadData(DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, command, 9), command));
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        if (this.printerType == 0) {
            return -3;
        }
        GetResultBean deviceVoiceSend = DataSend.getDeviceVoiceSend(outputStream, inputStream);
        int state = deviceVoiceSend.state;
        // A transport failure state passes straight through. Only a good exchange reaches header
        // parsing, where a missing header gives -1. getBluetoothVoice follows the same steps.
        if (state != 0) {
            return state;
        }
        byte[] parseContainHeadData = DataCheck.parseContainHeadData(deviceVoiceSend.data, PrinterCommands.GET_DEVICE_VOICE);
        return parseContainHeadData == null ?
            -1 :
            DataCheck.checkVoice(parseContainHeadData);
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        if (this.printerType == 0) {
            return -3;
        }
        GetResultBean bluetoothVoiceSend = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
        int state = bluetoothVoiceSend.state;
        if (state != 0) {
            return state;
        }
        byte[] parseContainHeadData = DataCheck.parseContainHeadData(bluetoothVoiceSend.data, PrinterCommands.GET_BLUETOOTH_VOICE);
        return parseContainHeadData == null ?
            -1 :
            DataCheck.checkVoice(parseContainHeadData);
    }

    @Override
    public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {
        // Type 0 returns the string "-3"; other types return whatever string the printer exchange
        // produces.
        return this.printerType == 0 ?
            "-3" :
            DataSend.printerGetAntiFake(outputStream, inputStream);
    }
}
