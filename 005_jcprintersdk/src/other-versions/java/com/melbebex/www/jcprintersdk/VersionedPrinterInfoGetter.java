/*
 * Answers printer information queries either by sending a command through DataSend over the given
 * streams and decoding the reply with DataCheck, or by returning a constant without any traffic.
 * The version given at construction gates several calls: 0 makes the area code 0 and the voice and
 * anti-counterfeit queries -3, and version < 2 is the flag passed to the software and hardware
 * version decoders. getLabelType and getPrinterSn branch on version numbers held in the shared
 * OldPrinter.sPrinterInfo, so whatever was stored there earlier decides those paths. Results use
 * -1 for an unparsable reply, -2 for busy and -3 for not supported.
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

public class VersionedPrinterInfoGetter implements PrinterInfoGetter {
    /**
     * 打印机的版本
     */
    public int version = 0;

    /**
     * @param version 打印机的版本
     *                0-不支持
     */
    public VersionedPrinterInfoGetter(int version) {
        // Any int is stored without a range check; below, only version == 0 and version < 2 change
        // behaviour.
        this.version = version;
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The reply is requested with length 8 and DataSend's int is returned as is; the callback
        // is not passed on.
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_DENSITY, 8);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_SPEED, 8);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Hardware below 2.0 skips the query: it switches EnabledFlag on and reports label type 1
        // without touching the streams.
        if (OldPrinter.sPrinterInfo.getPrinterHardwareVersionNumber() < 2.0) {
            EnabledFlag.getInstance().setEnabled(true);
            return 1;
        } else if (OldPrinter.sPrinterInfo.getPrinterHardwareVersionNumber() >= 2.0) {
            return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_LABEL_TYPE, 8);
        }

        //这部分基本不能运行到这里
        EnabledFlag.getInstance().setEnabled(true);
        // Reached only when neither comparison holds, which can only happen for a NaN hardware
        // version.
        return -1;
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Fixed answers with no traffic: print mode 1 here and language -3 below.
        return 1;
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // checkPrinterInfo gets a different first argument per query, 6 here for shutdown time and
        // 9 for electricity.
        return DataCheck.checkPrinterInfo(6, DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_AUTO_SHUTDOWN_TIME, 8));
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The reply is requested with length 9 and its header checked against
        // GET_SOFTWARE_VERSION; a null from that check is returned as the string "-1".
        byte[] softWareVersion = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_SOFTWARE_VERSION, 9);
        byte[] result = DataCheck.parseContainHeadData(softWareVersion, PrinterCommands.GET_SOFTWARE_VERSION);
        if (result == null) {
            return -1 + "";
        }
        // version < 2 is passed as the flag that selects how the version bytes are decoded.
        return DataCheck.checkPrinterSoftWareVersion(result, version < 2);
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.checkPrinterInfo(9, DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_ELECTRICITY, 8));
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //不支持返回-3
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return "-3";
        }
        // Only the data bytes of the result bean are used; its state is not checked here, unlike
        // in the voice queries.
        byte[] sn = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_SN).data;
        byte[] result = DataCheck.parseContainHeadData(sn, PrinterCommands.GET_SN);
        if (result == null) {
            return -1 + "";
        }
        // Software from 2.0 up to but not including 8.0 passes true to checkPrinterSn, and 8.0 or
        // later passes false.
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 8.0) {
            return DataCheck.checkPrinterSn(result, true);
        } else {
            return DataCheck.checkPrinterSn(result, false);
        }

    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] hardWareVersion = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_HARDWARE_VERSION, 9);
        byte[] result = DataCheck.parseContainHeadData(hardWareVersion, PrinterCommands.GET_HARDWARE_VERSION);
        if (result == null) {
            return -1 + "";
        }
        return DataCheck.checkPrinterHardWareVersion(result, version < 2);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String printerSoftwareVersion) {
        // printerSoftwareVersion must parse as a decimal number: null throws NullPointerException
        // and other text throws NumberFormatException; below 3.0 a default parameter map is
        // returned with no traffic.
        if (Double.parseDouble(printerSoftwareVersion) < 3.0) {
            return RfidDataUtil.getDefaultRfidParam(false);
        } else {
            GetResultBean result = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream);
            return DataCheck.checkPrinterRfidParameter(result.data);
        }
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String printerSoftwareVersion) {
        List<HashMap<String, Object>> rListRfidParameter = new ArrayList<>();
        // The single map is wrapped in a one-element list, so this getter returns exactly one
        // entry.
        rListRfidParameter.add(getPrinterRfidParameter(outputStream, inputStream, callback, printerSoftwareVersion));
        return rListRfidParameter;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        List<?> list = new ArrayList<>();
        HashMap<String, Object> result = new HashMap<>(2);
        byte[] dataHistory = DataSend.printerPrintingHistorySend(outputStream, inputStream);
        // The list stays empty unless the history reply has bytes and DataCheck finds entries in
        // it.
        if (dataHistory.length > 0) {
            list = DataCheck.printingHistoryData(dataHistory, callback, false);
        }
        // Status 0 means at least one entry and -1 an empty list; the list is stored under
        // rfidHistoryMetres in both cases.
        if (list.size() > 0) {
            result.put("rfidHistoryMetresStatusCode", 0);
        } else {
            result.put("rfidHistoryMetresStatusCode", -1);
        }
        result.put("rfidHistoryMetres", list);
        return result;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // When support is reported the counts come from the printer reply; otherwise a fixed map
        // gives the default state -3 and both counters -1.
        if (isSupportGetPrinterSuccessRfid()) {
            GetResultBean rfidSign = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream);
            return DataCheck.getPrinterRfidSuccessTimes(rfidSign.data);
        } else {
            HashMap<String, Object> rHashMap = new HashMap<>(3);
            rHashMap.put("RfidDefaultState", -3);
            rHashMap.put("RfidReadTotalNumber", -1);
            rHashMap.put("RfidReadSuccessNumber", -1);
            return rHashMap;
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
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The reply is checked in order for not-supported (-3), then busy (-2), then a header
        // mismatch (-1), so a reply flagged as both not supported and busy yields -3.
        byte[] data = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrinterCommands.GET_BLUETOOTH_ADDRESS, 13);
        if (DataCheck.isContainDataNotSupport(data)) {
            return new BluetoothAddressResult(-3);
        }
        if (DataCheck.isContainDataBusy(data)) {
            return new BluetoothAddressResult(-2);
        }
        byte[] result = DataCheck.parseContainHeadData(data, PrinterCommands.GET_BLUETOOTH_ADDRESS);
        if (result == null) {
            return new BluetoothAddressResult(-1);
        }
        String bluetoothAddress = DataCheck.checkPrinterMacAddress(result);
        // An empty decoded address still counts as failure, giving code -1 with an empty string;
        // otherwise the code is 0 and the address is kept.
        return new BluetoothAddressResult(TextUtils.isEmpty(bluetoothAddress) ? -1 : 0, TextUtils.isEmpty(bluetoothAddress) ? "" : bluetoothAddress);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Nothing is sent: the shared info object is marked -3 and returned itself, so the mark is
        // seen by every other reader of OldPrinter.sPrinterInfo.
        OldPrinter.sPrinterInfo.setIsSupportGetPrinterInfo(-3);
        return OldPrinter.sPrinterInfo;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Version 0 answers 0 without a query.
        if (version == 0) {
            return 0;
        }
        byte[] result = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_AREA_CODE, 9);
        // Unlike the other getters, a null from the header check goes straight into checkAreaCode
        // rather than becoming -1 here.
        result = DataCheck.parseContainHeadData(result, PrinterCommands.GET_AREA_CODE);
        return DataCheck.checkAreaCode(result);
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        if (version == 0) {
            return -3;
        }
        GetResultBean rGetResultBean = DataSend.getDeviceVoiceSend(outputStream, inputStream);
        // A non-zero send state is returned directly, so callers receive transport states and
        // voice levels through the same int.
        if (rGetResultBean.state != 0) {
            return rGetResultBean.state;
        }
        byte[] result = DataCheck.parseContainHeadData(rGetResultBean.data, PrinterCommands.GET_DEVICE_VOICE);
        if (result == null) {
            return -1;
        }
        return DataCheck.checkVoice(result);
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        if (version == 0) {
            return -3;
        }
        // Same flow as getDeviceVoice, with the Bluetooth voice command and header.
        GetResultBean rGetResultBean = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
        if (rGetResultBean.state != 0) {
            return rGetResultBean.state;
        }
        byte[] result = DataCheck.parseContainHeadData(rGetResultBean.data, PrinterCommands.GET_BLUETOOTH_VOICE);
        if (result == null) {
            return -1;
        }
        return DataCheck.checkVoice(result);
    }

    @Override
    public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {
        if (version == 0)
            return "-3";
        // DataSend's string is returned as is, with no header check.
        return DataSend.printerGetAntiFake(outputStream, inputStream);
    }
}
