/*
 * Answers printer status and identity queries over a pair of streams: each getter sends a command
 * from PrintCommands through DataSend and hands the reply to DataCheck for parsing. The string
 * getters share one order of checks: a reply containing cmdTypeZero gives "-3", one containing
 * cmdSettingThirtyTwo gives "-2", a reply in which the command header cannot be found gives "-1",
 * and otherwise the parsed value is returned. Queries this class does not handle return -3 or "-3"
 * without touching the streams. RFID support is read from the static JCPrinter.printerInfo, and
 * some queries switch the shared PrintStateHolder off before the exchange.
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

public class DefaultPrinterInfoGetter2 implements PrinterInfoGetter {
    /**
     * Returns DataSend's integer result directly, with no further check of the reply; the speed
     * and label type queries below have the same shape, each with its own command.
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream,
                PrintCommands.cmdDensityQuery, 8, callback, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream,
                PrintCommands.cmdTypeB, 8, callback, false);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, callback, false);
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The print mode is fixed at 1 for this class, and no command is sent.
        return 1;
    }


    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The reply goes to DataCheck.checkPrinterInfo with 6 as its first argument; the battery
        // query below passes 9 with its own command.
        return DataCheck.checkPrinterInfo(6, DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream,
                PrintCommands.cmdTypeG, 8, callback, false));
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // -3 is the value this class returns for a query the printer does not support, as the
        // comments in the string getters show.
        return -3;
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The same command array is sent and then used as the header that parseContainHeadData
        // searches for in the reply, so the two uses stay tied together.
        byte[] softBytes = PrintCommands.cmdTypeI;
        byte[] printerSoftBytes = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream,
                softBytes, 9, callback, false);
        // The "command not supported" check runs first, so a reply that contains both markers
        // reports "-3".
        if (DataCheck.isContainData(printerSoftBytes, PrintCommands.cmdTypeZero)) {
            //命令不支持
            return "-3";
        }

        //设备不支持
        if (DataCheck.isContainData(printerSoftBytes, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] s = DataCheck.parseContainHeadData(printerSoftBytes, softBytes);
        if (s == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(s, false);
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Clears the PrintStateHolder flag before sending the battery query; this method does not
        // set it back.
        PrintStateHolder.getInstance().setEnabled(false);
        return DataCheck.checkPrinterInfo(9, DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream,
                PrintCommands.cmdTypeJ, 8, callback, false));
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] bytes = PrintCommands.cmdSnQuery;
        // The serial number query follows the same -3/-2/-1 order, but its DataSend call takes no
        // numeric argument, unlike the other getters.
        byte[] printerDeviceBytes = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, bytes, callback, false);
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
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] bytes = PrintCommands.cmdTypeL;
        byte[] printerDeviceBytes = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream,
                bytes, 9, callback, false);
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
        return DataCheck.checkPrinterHardWareVersion(s, false);
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String blueToothAddress) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        // Wraps the single RFID reading in a one-element list, so the list form always returns
        // exactly one map here.
        list.add(getPrinterRfidParameter(outputStream, inputStream, callback, blueToothAddress));
        return list;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String blueToothAddress) {
        // When the printer reports no RFID support, the same seven keys are returned with empty
        // strings and -3 values, so callers can read the map without checking which branch ran.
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
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The raw list is replaced by DataCheck's parse result on success; in every branch the map
        // holds a status code and a list under "rfidHistoryMetres".
        ArrayList printerMetresLogs = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        // Here the device marker is checked before the command marker, the reverse of the string
        // getters, so a reply with both reports -2.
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
        // Status 0 only means that a non-empty reply came back, and the parsed list may still be
        // empty; an empty reply gives -1.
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
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The PrintStateHolder flag is off only while the RFID count query runs, and it is set
        // back before the reply is parsed.
        PrintStateHolder.getInstance().setEnabled(false);
        byte[] rfidMetre = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
        PrintStateHolder.getInstance().setEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(rfidMetre);
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return JCPrinter.printerInfo.isPrinterSupportWriteRfid();
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        // This flag and the one below report the history and RFID success-count queries as
        // available, while isSupportSetMaterial reports false.
        return true;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] bytes = PrintCommands.cmdTypeM;
        // The Bluetooth address reply goes through the same -3/-2/-1 checks, with 13 passed to
        // DataSend.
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
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // A fresh PrinterInfo carries only the support flag (-3 or -2) when the reply holds one of
        // the markers; otherwise DataCheck builds the returned object from the whole reply.
        PrinterInfo printerInfo = new PrinterInfo();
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
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] areaBytes = PrintCommands.cmdTypeO;
        byte[] printerAreaBytes = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream,
                areaBytes, 9, callback, false);
        // Unlike the other getters, the area code query skips both marker checks and passes the
        // header-stripped bytes, which may be null, straight to checkAreaCode.
        byte[] areas = DataCheck.parseContainHeadData(printerAreaBytes, areaBytes);
        return DataCheck.checkAreaCode(areas);
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //不支持
        return -3;
    }

    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //不支持
        return "-3";
    }

    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        byte[] deviceVoiceBytes = DataSend.getDeviceVoiceSend(outputStream, inputStream);
        // The device voice and Bluetooth voice replies are found by different headers
        // (cmdBarcodeHeader and cmdBarcodeFive); -1 means the header was not found.
        byte[] bytes = DataCheck.parseContainHeadData(deviceVoiceBytes, PrintCommands.cmdBarcodeHeader);
        if (bytes == null) {
            return -1;
        }
        return DataCheck.checkVoice(bytes);
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        byte[] deviceVoiceBytes = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
        byte[] bytes = DataCheck.parseContainHeadData(deviceVoiceBytes, PrintCommands.cmdBarcodeFive);
        if (bytes == null) {
            return -1;
        }
        return DataCheck.checkVoice(bytes);
    }

    @Override
    public int getTestPage(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        // An empty LogBean is returned without any exchange with the printer.
        return new LogBean();
    }

}
