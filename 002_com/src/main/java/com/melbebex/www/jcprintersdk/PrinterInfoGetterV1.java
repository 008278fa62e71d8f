/*
 * Answers printer queries by sending a query command through DataSend over the given streams and
 * handing the reply bytes to DataCheck for decoding. The string queries share one pattern: a reply
 * containing cmdTypeZero yields "-3", one containing cmdSettingThirtyTwo yields "-2", a reply from
 * which parseContainHeadData returns null yields "-1", and otherwise the extracted data is
 * decoded. Several queries return fixed values without touching the streams. Some branch on the
 * software version held in the shared JCPrinter.printerInfo, so that object must already be filled
 * in. Two of them also switch the shared PrintStateHolder.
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

/**
 * 打印机查询服务
 *
 */
public class PrinterInfoGetterV1 implements PrinterInfoGetter {


    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] cmdDensityQuery = PrintCommands.cmdDensityQuery;
        // The DataSend result is returned as is, with no DataCheck step, so its status codes go
        // straight to the caller.
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, cmdDensityQuery, 8, callback, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Answers -3 without any I/O, the same code the string queries use when the reply contains
        // cmdTypeZero; the streams and callback are ignored.
        return -3;
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] cmdTypeC = PrintCommands.cmdTypeC;
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, cmdTypeC, 8, callback, false);
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Always reports mode 1 without asking the printer, which matches
        // ProtocolV1InfoSetter.setPrintMode accepting only 1.
        return 1;
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 查询打印机自动关机时间
     *
     * @return 打印机自动关机时间
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // A busy check runs first, and its -2 and -1 results are passed through unchanged without
        // sending the shutdown-time query.
        int q = DataSend.queryPrinterIsBusyInstructionSend(outputStream, inputStream, callback, false);
        if (q == -2) {
            return -2;
        } else if (q == -1) {
            return -1;
        } else {
            byte[] cmdTypeG = PrintCommands.cmdTypeG;
            byte[] msg = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, cmdTypeG, 8, callback, false);
            // checkPrinterInfo is called with 6 as its first argument; both branches below return
            // its value unchanged, so -1 and any other result reach the caller alike.
            int i = DataCheck.checkPrinterInfo(6, msg);
            if (i == -1) {
                return -1;
            } else {
                return i;
            }
        }
    }

    /**
     * 查询打印机软件版本号
     *
     * @return 打印机软件版本号
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] cmdTypeI = PrintCommands.cmdTypeI;
        byte[] msg = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, cmdTypeI, 9, callback, false);
        // The order matters: a reply holding both markers gives "-3", not "-2", because
        // cmdTypeZero is tested first.
        if (DataCheck.isContainData(msg, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        if (DataCheck.isContainData(msg, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        // Data is extracted only after both marker checks have failed, and a null extraction
        // becomes "-1".
        byte[] headData = DataCheck.parseContainHeadData(msg, cmdTypeI);
        if (headData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(headData, false);
    }

    /**
     * 查询打印机电量
     *
     * @return 打印机电量
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The holder is switched off before the query and is still disabled when this method
        // returns, unlike getPrinterRfidSuccessTimes, which switches it back on.
        PrintStateHolder.getInstance().setEnabled(false);
        byte[] cmdTypeJ = PrintCommands.cmdTypeJ;
        byte[] msg = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, cmdTypeJ, 8, callback, false);
        // checkPrinterInfo with 9 as its first argument turns the reply into the charge level that
        // is returned.
        return DataCheck.checkPrinterInfo(9, msg);
    }

    /**
     * 查询打印机sn
     *
     * @return 打印机sn
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] cmdSnQuery = PrintCommands.cmdSnQuery;
        byte[] msg = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, cmdSnQuery, callback, false);
        if (DataCheck.isContainData(msg, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        if (DataCheck.isContainData(msg, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] headData = DataCheck.parseContainHeadData(msg, cmdSnQuery);
        if (headData == null) {
            return "-1";
        }
        // The SN decode flag follows the software version in JCPrinter.printerInfo: below 2 it
        // passes true, from 2 up false. For example, version 1.19 decodes with true.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2) {
            return DataCheck.checkPrinterSn(headData, true);
        } else {
            return DataCheck.checkPrinterSn(headData, false);
        }
    }

    /**
     * 查询打印机硬件版本号
     *
     * @return 打印机硬件版本号
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] cmdTypeL = PrintCommands.cmdTypeL;
        byte[] msg = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, cmdTypeL, 9, callback, false);
        if (DataCheck.isContainData(msg, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        if (DataCheck.isContainData(msg, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] headData = DataCheck.parseContainHeadData(msg, cmdTypeL);
        if (headData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(headData, false);
    }

    /**
     * 查询打印机RFID参数
     *
     * @return 打印机RFID参数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String macAddress) {
        // macAddress is accepted but plays no part in this query.
        byte[] msg = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, false);
        return DataCheck.checkPrinterRfidParameter(msg);
    }

    /**
     * 查询多个数据
     *
     * @return 多个RFID参数
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String macAddress) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        // The list is built from one call, so it always holds exactly one element.
        list.add(getPrinterRfidParameter(outputStream, inputStream, callback, macAddress));
        return list;
    }

    /**
     * 查询打印机打印RFID历史记录
     *
     * @return 打印机打印RFID历史记录
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Every return path sets both keys, and the history list stays empty unless a non-empty
        // reply is parsed.
        ArrayList<?> data = new ArrayList<>();
        HashMap<String, Object> result = new HashMap<>(2);
        // Versions below 1.19 skip all I/O and report -3, the same threshold used by
        // isSupportGetPrinterHistory. For example, 1.18 gives status -3 with an empty list.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 1.19) {
            result.put("rfidHistoryMetresStatusCode", -3);
            result.put("rfidHistoryMetres", data);
            return result;
        }
        byte[] msg = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        // Here cmdSettingThirtyTwo is tested before cmdTypeZero, the reverse of the string
        // queries, so a reply holding both gives -2.
        if (DataCheck.isContainData(msg, PrintCommands.cmdSettingThirtyTwo)) {
            result.put("rfidHistoryMetresStatusCode", -2);
            result.put("rfidHistoryMetres", data);
            return result;
        }
        if (DataCheck.isContainData(msg, PrintCommands.cmdTypeZero)) {
            result.put("rfidHistoryMetresStatusCode", -3);
            result.put("rfidHistoryMetres", data);
            return result;
        }
        // A non-empty reply that passed both marker checks gets status 0 even if parsing yields no
        // entries; an empty reply gives -1.
        if (msg.length > 0) {
            result.put("rfidHistoryMetresStatusCode", 0);
            data = DataCheck.printingHistoryData(msg, callback, false);
        } else {
            result.put("rfidHistoryMetresStatusCode", -1);
        }
        result.put("rfidHistoryMetres", data);
        return result;
    }

    /**
     * 查询成功写入标签数
     *
     * @return 成功写入标签数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The holder is disabled only around the I/O and re-enabled before parsing, so DataCheck
        // runs with it enabled.
        PrintStateHolder.getInstance().setEnabled(false);
        byte[] msg = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
        PrintStateHolder.getInstance().setEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(msg);
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        // This method and isSupportGetPrinterSuccessRfid share the 1.19 threshold with
        // getPrintingHistory, so a caller that checks one of them first avoids its version-gated
        // -3.
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 1.19;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] cmdTypeM = PrintCommands.cmdTypeM;
        byte[] msg = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, cmdTypeM, 13, callback, false);
        if (DataCheck.isContainData(msg, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        if (DataCheck.isContainData(msg, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        // Same marker-then-extract sequence as the other string queries, here keyed on cmdTypeM.
        byte[] headData = DataCheck.parseContainHeadData(msg, cmdTypeM);
        if (headData == null) {
            return "-1";
        }
        // The extracted bytes are decoded into the Bluetooth address string.
        return DataCheck.checkPrinterMacAddress(headData);
    }

    /**
     * 查询打印机设置信息
     *
     * @return 打印机设置信息
     */
    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        // No query is sent; the object only carries -3 in its support flag, and every other field
        // keeps its constructor value.
        printerInfo.setIsSupportGetPrinterInfo(-3);
        return printerInfo;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    /**
     * 查询打印机地区信息
     *
     * @return 打印机地区信息
     */
    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] cmdTypeO = PrintCommands.cmdTypeO;
        byte[] msg = DataSend.printerAreaGetterInstructionSend(outputStream, inputStream, cmdTypeO, 9, callback, false);
        // Unlike the string queries, there is no marker check or null test; headData, null or not,
        // goes straight to checkAreaCode, whose result is returned.
        byte[] headData = DataCheck.parseContainHeadData(msg, cmdTypeO);
        return DataCheck.checkAreaCode(headData);
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public String getWifiConfig(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return "-3";
    }


    /**
     * 查询打印机的发声设置详细信息
     *
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @return 打印机打印机的发声设置详细信息
     */
    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        // No callback is taken; the reply is located by the cmdBarcodeHeader header, and if it
        // cannot be found the result is -1.
        byte[] msg = DataSend.getDeviceVoiceSend(outputStream, inputStream);
        byte[] vols = DataCheck.parseContainHeadData(msg, PrintCommands.cmdBarcodeHeader);
        if (vols == null) {
            return -1;
        }
        return DataCheck.checkVoice(vols);
    }


    /**
     * 查询打印机的发声设置详细信息
     *
     * @param outputStream OutputStream
     * @param inputStream  InputStream
     * @return 打印机打印机的发声设置详细信息
     */
    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        byte[] msg = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
        // Same flow as getDeviceVoice, but the reply is located by cmdBarcodeFive.
        byte[] voice = DataCheck.parseContainHeadData(msg, PrintCommands.cmdBarcodeFive);
        if (voice == null) {
            return -1;
        }
        return DataCheck.checkVoice(voice);
    }

    @Override
    public int getTestPage(OutputStream outputStream, InputStream inputStream) {
        return -3;
    }

    @Override
    public LogBean getPrinterLog(OutputStream outputStream, InputStream inputStream) {
        // A fresh empty LogBean is returned without contacting the printer.
        return new LogBean();
    }


}
