/*
 * Answers printer information queries by sending each query command through DataSend and parsing
 * the reply with DataCheck. Several queries, such as speed, language, volume, print mode, material
 * support and full printer info, return fixed answers without contacting the printer. Replies
 * flagged as not supported give -3, replies flagged as busy give -2, and replies without the
 * expected head give -1, as numbers or as strings. printerModel 0 turns off the area-code, voice
 * and anti-counterfeit queries. The serial-number, history and RFID-count checks read the software
 * version from the static OldPrinter.sPrinterInfo, so that object must already be filled in before
 * those calls.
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

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 获取打印机信息
 */
public class PrinterInfoGetterImpl implements PrinterInfoGetter {

    /**
     * Set once in the constructor. Only the value 0 is tested; it makes getAreaCode return 0 and
     * the voice and anti-counterfeit queries return -3 without sending anything.
     */
    public int printerModel;


    public PrinterInfoGetterImpl(int printerModel) {
        this.printerModel = printerModel;
    }


    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_DENSITY, 8);
    }

    /**
     * Fixed -3, meaning not supported, without contacting the printer; getPrinterLanguage and
     * getVolumeLevel do the same.
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_LABEL_TYPE, 8);
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return 1;
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * The raw reply goes straight to DataCheck.checkPrinterInfo with selector 6;
     * getPrinterElectricity uses the same helper with selector 9.
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] data = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_AUTO_SHUTDOWN_TIME, 8);
        return DataCheck.checkPrinterInfo(6, data);
    }

    /**
     * The not-supported check comes before the busy check. Only a reply that passes both is
     * searched for the command head, and that part is decoded as the version string.
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] data = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_SOFTWARE_VERSION, 9);
        if (DataCheck.isContainDataNotSupport(data)) {
            return "-3";
        } else if (DataCheck.isContainDataBusy(data)) {
            return "-2";
        }
        byte[] result = DataCheck.parseContainHeadData(data, PrinterCommands.GET_SOFTWARE_VERSION);
        if (result == null) return "-1";
        return DataCheck.checkPrinterSoftWareVersion(result, false);
    }

    /**
     * EnabledFlag is switched off only for the length of the battery query and switched back on
     * before the reply is parsed.
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        EnabledFlag.getInstance().setEnabled(false);
        byte[] data = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_ELECTRICITY, 8);
        EnabledFlag.getInstance().setEnabled(true);
        return DataCheck.checkPrinterInfo(9, data);
    }

    /**
     * A non-zero communication state is returned as its decimal string before any parsing. For
     * example, state -2 gives "-2".
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] headNum = PrinterCommands.GET_SN;
        GetResultBean getResultBean = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, headNum);
        // 通讯状态异常时直接返回状态码
        if ((getResultBean.state) != 0) return String.valueOf(getResultBean.state);

        byte[] result = DataCheck.parseContainHeadData(getResultBean.data, headNum);
        if (result == null) return "-1";
        double softwareVersionNumber = OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber();

        // The SN format depends on the firmware. Version 1.5 decodes with the flag true, and
        // versions from 2.0 up decode with false.
        if (softwareVersionNumber < 2) {
            return DataCheck.checkPrinterSn(result, true);
        }
        return DataCheck.checkPrinterSn(result, false);
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] data = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_HARDWARE_VERSION, 9);
        if (DataCheck.isContainDataNotSupport(data)) {
            return "-3";
        } else if (DataCheck.isContainDataBusy(data)) {
            return "-2";
        }
        byte[] result = DataCheck.parseContainHeadData(data, PrinterCommands.GET_HARDWARE_VERSION);
        if (result == null) return "-1";
        return DataCheck.checkPrinterHardWareVersion(result, false);
    }

    /**
     * The RFID reply data is handed to DataCheck without checking the state in the result bean;
     * followMac is not read.
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String followMac) {
        GetResultBean resultBean = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream);
        return DataCheck.checkPrinterRfidParameter(resultBean.data);
    }

    /**
     * The list always holds exactly one element, the result of the single-parameter query.
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String followMac) {
        List<HashMap<String, Object>> params = new ArrayList<>();
        params.add(getPrinterRfidParameter(outputStream, inputStream, callback, followMac));
        return params;
    }

    /**
     * The result map always holds both keys, the status code and the list. The list stays empty
     * unless the printer returned history data.
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList<?> historyInfoList = new ArrayList<>();
        HashMap<String, Object> result = new HashMap<>(2);
        // Firmware below 1.19 gets -3 at once, without sending the query.
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 1.19) {
            result.put("rfidHistoryMetresStatusCode", -3);
            result.put("rfidHistoryMetres", historyInfoList);
            return result;
        }
        byte[] data = DataSend.printerPrintingHistorySend(outputStream, inputStream);

        // Here the busy check comes before the not-supported check, which is the reverse of the
        // version and address queries.
        if (DataCheck.isContainDataBusy(data)) {
            result.put("rfidHistoryMetresStatusCode", -2);
            result.put("rfidHistoryMetres", historyInfoList);
            return result;
        } else if (DataCheck.isContainDataNotSupport(data)) {
            result.put("rfidHistoryMetresStatusCode", -3);
            result.put("rfidHistoryMetres", historyInfoList);
            return result;
        } else {
            // Any non-empty reply that was neither busy nor unsupported is parsed and given status
            // 0. An empty reply gives -1.
            if (data.length > 0) {
                historyInfoList = DataCheck.printingHistoryData(data, callback, false);
                result.put("rfidHistoryMetresStatusCode", 0);
            } else {
                result.put("rfidHistoryMetresStatusCode", -1);
            }
        }
        result.put("rfidHistoryMetres", historyInfoList);
        return result;
    }

    /**
     * EnabledFlag is off only during the send. The reply data is parsed without checking the state
     * in the result bean.
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        EnabledFlag.getInstance().setEnabled(false);
        GetResultBean getResultBean = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream);
        EnabledFlag.getInstance().setEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(getResultBean.data);
    }

    /**
     * Uses the same 1.19 firmware threshold as the early return in getPrintingHistory;
     * isSupportGetPrinterSuccessRfid uses it too.
     */
    @Override
    public boolean isSupportGetPrinterHistory() {
        return OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }


    /**
     * A parse failure or an empty decoded address both give state -1. An empty address is returned
     * as "" rather than null.
     */
    @Override
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] data = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrinterCommands.GET_BLUETOOTH_ADDRESS, 13);
        if (DataCheck.isContainDataNotSupport(data)) {
            return new BluetoothAddressResult(-3);
        } else if (DataCheck.isContainDataBusy(data)) {
            return new BluetoothAddressResult(-2);
        }
        byte[] macData = DataCheck.parseContainHeadData(data, PrinterCommands.GET_BLUETOOTH_ADDRESS);
        if (macData == null) return new BluetoothAddressResult(-1);
        String macAddress = DataCheck.checkPrinterMacAddress(macData);
        int macState = TextUtils.isEmpty(macAddress) ? -1 : 0;
        return new BluetoothAddressResult(macState, TextUtils.isEmpty(macAddress) ? "" : macAddress);
    }

    /**
     * Always returns a new PrinterInfo marked -3, meaning not supported, without contacting the
     * printer.
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        printerInfo.setIsSupportGetPrinterInfo(-3);
        return printerInfo;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    /**
     * The parsed head data is passed to checkAreaCode even when parsing returned null; there is no
     * busy or not-supported check here.
     */
    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        if (this.printerModel == 0) return 0;

        byte[] data = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_AREA_CODE, 9);
        byte[] result = DataCheck.parseContainHeadData(data, PrinterCommands.GET_AREA_CODE);
        return DataCheck.checkAreaCode(result);
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * A non-zero communication state is returned unchanged. Otherwise the voice setting is decoded
     * from the part after GET_DEVICE_VOICE, or -1 if that head is missing. getBluetoothVoice
     * follows the same steps.
     */
    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        if (this.printerModel == 0) return -3;

        GetResultBean getResultBean = DataSend.getDeviceVoiceSend(outputStream, inputStream);
        // 通讯状态异常时直接返回状态码
        if ((getResultBean.state) != 0) return getResultBean.state;
        byte[] result = DataCheck.parseContainHeadData(getResultBean.data, PrinterCommands.GET_DEVICE_VOICE);
        if (result == null) return -1;
        return DataCheck.checkVoice(result);
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        if (this.printerModel == 0) return -3;

        GetResultBean getResultBean = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
        // 通讯状态异常时直接返回状态码
        if ((getResultBean.state) != 0) return getResultBean.state;
        byte[] result = DataCheck.parseContainHeadData(getResultBean.data, PrinterCommands.GET_BLUETOOTH_VOICE);
        if (result == null) return -1;
        return DataCheck.checkVoice(result);
    }

    /**
     * The string from the printer is returned unparsed; only model 0 is turned away, with "-3".
     */
    @Override
    public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {
        if (this.printerModel == 0) return "-3";

        return DataSend.printerGetAntiFake(outputStream, inputStream);
    }
}
