/*
 * Implements PrinterInfoGetter for older printer models. It answers several queries with fixed
 * values and sends commands for the rest. A real query goes through DataSend, sometimes checks the
 * reply for not-supported or busy markers, and strips the echoed command header with
 * DataCheck.parseContainHeadData before decoding; a null after stripping mostly becomes -1. Some
 * queries depend on supportLevel, set once in the constructor, and on firmware versions in the
 * shared OldPrinter.sPrinterInfo, which must already hold the connected printer's data. -3 marks
 * the paths where a feature is unavailable, and -2 a busy reply.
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

public class LegacyPrinterInfoGetter implements PrinterInfoGetter {

    /**
     * Any nonzero value enables the area code, device voice, Bluetooth voice and anti-counterfeit
     * key queries; with 0 they return without sending anything.
     */
    public int supportLevel = 0;           // 0：不支持区域码、音量及防伪码查询

    public LegacyPrinterInfoGetter(int supportLv12) {
        supportLevel = supportLv12;
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_PRINTER_DENSITY, 8);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //当前机型不支持获取打印速度
        return -3;
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_LABEL_TYPE, 8);
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //当前机型忽略此指令
        return 1;
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //下发获取打印机语言指令
        return DataCheck.checkPrinterInfo(5, DataSend.printerLanguageGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_PRINTER_LANGUAGE, 8));
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //下发获取打印机自动关机时间指令
        return DataCheck.checkPrinterInfo(6, DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_AUTO_SHUTDOWN_TIME, 8));
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The command bytes are kept to strip the echoed header: a not-supported reply gives "-3",
        // and a null from parseContainHeadData gives "-1".
        byte[] command = PrinterCommands.GET_SOFTWARE_VERSION;
        byte[] data = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, command, 9);
        if (DataCheck.isContainDataNotSupport(data)) {
            return "-3";
        }
        data = DataCheck.parseContainHeadData(data, command);
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(data, false);
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //下发获取打印机电量指令
        return DataCheck.checkPrinterInfo(9, DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrinterCommands.GET_PRINTER_ELECTRICITY, 8));
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Versions come from OldPrinter.sPrinterInfo. Below 2.0 nothing is sent; from 2.0 up to
        // but excluding 5.0, e.g. 4.5, checkPrinterSn gets true; 5.0 or above gives false.
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return "-3";
        }
        byte[] command = PrinterCommands.GET_PRINTER_SN;
        GetResultBean resultBean = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, command);

        if (resultBean.state != 0) {
            // A nonzero exchange state is returned as its decimal string.
            return String.valueOf(resultBean.state);
        }

        byte[] data = DataCheck.parseContainHeadData(resultBean.data, command);
        if (data == null) {
            return "-1";
        }
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 5.0) {
            return DataCheck.checkPrinterSn(data, true);
        } else {
            return DataCheck.checkPrinterSn(data, false);
        }
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] command = PrinterCommands.GET_HARDWARE_VERSION;
        byte[] data = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, command, 9);

        // No not-supported check is made here; only a null after header stripping gives "-1".
        data = DataCheck.parseContainHeadData(data, command);
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(data, false);
    }

    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // With supportLevel 0 the result is 0, not the -3 that the other level-gated queries
        // return.
        if (supportLevel == 0) {
            return 0;
        }
        byte[] command = PrinterCommands.GET_AREA_CODE;
        byte[] data = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, command, 9);

        data = DataCheck.parseContainHeadData(data, command);
        return DataCheck.checkAreaCode(data);
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Hardware below 4.01 is reported as unsupported without sending anything.
        if (OldPrinter.sPrinterInfo.getPrinterHardwareVersionNumber() < 4.01) {
            return new BluetoothAddressResult(-3);
        }
        byte[] command = PrinterCommands.GET_BLUETOOTH_ADDRESS;
        byte[] data = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, command, 13);
        // Not-supported is checked before busy, so a reply matching both gives -3.
        if (DataCheck.isContainDataNotSupport(data)) {
            return new BluetoothAddressResult(-3);
        }
        if (DataCheck.isContainDataBusy(data)) {
            return new BluetoothAddressResult(-2);
        }
        data = DataCheck.parseContainHeadData(data, command);
        if (data == null) {
            return new BluetoothAddressResult(-1);
        }

        String mac = DataCheck.checkPrinterMacAddress(data);
        // An empty or null address gives code -1 with an empty string, so the address in the
        // result is never null.
        return new BluetoothAddressResult(TextUtils.isEmpty(mac) ? -1 : 0,
                null == mac ? "" : mac);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Below software version 4.01 a PrinterInfo marked -3 is returned and no command is sent.
        if (OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber() < 4.01) {
            PrinterInfo printerInfo = new PrinterInfo();
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        PrinterInfo printerInfo = new PrinterInfo();
        GetResultBean getResultBean = DataSend.getPrinterInformation(outputStream, inputStream);
        if (getResultBean.state != 0) {
            printerInfo.setIsSupportGetPrinterInfo(getResultBean.state);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(getResultBean.data, false);
    }

    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        if (supportLevel == 0) {
            return -3;
        }
        GetResultBean resultBean = DataSend.getDeviceVoiceSend(outputStream, inputStream);
        // A nonzero exchange state is returned as it is, and a null after header stripping gives
        // -1.
        if (resultBean.state != 0) {
            return resultBean.state;
        }

        byte[] data = DataCheck.parseContainHeadData(resultBean.data, PrinterCommands.GET_DEVICE_VOICE);
        if (data == null) {
            return -1;
        }
        return DataCheck.checkVoice(data);
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        if (supportLevel == 0) {
            return -3;
        }
        GetResultBean resultBean = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
        if (resultBean.state != 0) {
            return resultBean.state;
        }
        byte[] data = DataCheck.parseContainHeadData(resultBean.data, PrinterCommands.GET_BLUETOOTH_VOICE);
        if (data == null) {
            return -1;
        }
        return DataCheck.checkVoice(data);
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {
        if (supportLevel == 0) {
            return "-3";
        }

        // The key is returned as DataSend gives it, with no header check in this class.
        return DataSend.printerGetAntiFake(outputStream, inputStream);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String MacAddress) {
        // Ignores the streams and address and returns the default RFID map built with false.
        return RfidDataUtil.getDefaultRfidParam(false);
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String address) {
        // Wraps the single-parameter result in a one-element list, so callers of the list form get
        // the same defaults.
        List<HashMap<String, Object>> result = new ArrayList<>();
        result.add(getPrinterRfidParameter(outputStream, inputStream, callback, address));
        return result;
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
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Same two keys as a real history query, with status -3 and an empty list, and no command
        // is sent.
        ArrayList<HashMap<String, Object>> historyList = new ArrayList<>();
        HashMap<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("rfidHistoryMetresStatusCode", -3);
        resultMap.put("rfidHistoryMetres", historyList);
        return resultMap;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // All three counters are -3.
        HashMap<String, Object> resultMap = new HashMap<>(3);

        resultMap.put("RfidDefaultState", -3);
        resultMap.put("RfidReadTotalNumber", -3);
        resultMap.put("RfidReadSuccessNumber", -3);

        return resultMap;
    }
}
