/*
 * Answers printer status and identity queries. Most methods send a PrintCommands byte sequence
 * through a DataSend helper, together with the expected reply length, and decode the reply with a
 * DataCheck helper. String results fall back to "-1" when DataCheck.parseContainHeadData returns
 * null. The Bluetooth address and information queries first map replies containing cmdTypeZero or
 * cmdSettingThirtyTwo to -3 and -2. Print mode, auto shutdown and network state return fixed
 * values without touching the streams, and the isSupport flags are constants.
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
 * 打印机信息获取类
 */
public class PrinterInfoGetterV2 implements PrinterInfoGetter {

    /**
     * 获取打印机浓度
     */
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // DataSend's int result is returned directly with no DataCheck decoding, and the speed and
        // label-type queries below do the same.
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream,
                PrintCommands.cmdDensityQuery, 8, callback, false);
    }

    /**
     * 获取打印机速度
     */
    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream,
                PrintCommands.cmdTypeB, 8, callback, false);
    }

    /**
     * 获取标签类型
     */
    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream,
                PrintCommands.cmdTypeC, 8, callback, false);
    }

    /**
     * 获取打印模式
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Fixed answer of 2 with no I/O; the streams and callback are ignored.
        return 2;
    }

    /**
     * 获取打印机语言
     */
    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The raw reply is decoded by DataCheck.checkPrinterInfo with selector 5;
        // getPrinterElectricity uses the same decoder with 9.
        byte[] bytes = DataSend.printerLanguageGetterInstructionSend(outputStream, inputStream,
                PrintCommands.cmdTypeF, 8, callback, false);
        return DataCheck.checkPrinterInfo(5, bytes);
    }

    /**
     * 获取自动关机时间
     */
    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Fixed -3 without contacting the printer, the same value getPrinterNetworkState returns.
        return -3;
    }

    /**
     * 获取打印机固件版本
     */
    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] original = PrintCommands.cmdTypeI;
        byte[] bytes = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream,
                inputStream, original, 9,
                callback, false);
        // The reply is parsed against the exact command bytes that were sent; a null result is
        // reported as the string "-1" instead of a version.
        byte[] data = DataCheck.parseContainHeadData(bytes, original);
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(data, false);
    }

    /**
     * 查询打印机电量
     */
    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] bytes = DataSend.printerElectricityGetterInstructionSend(outputStream,
                inputStream, PrintCommands.cmdTypeJ, 8,
                callback, false);
        return DataCheck.checkPrinterInfo(9, bytes);
    }

    /**
     * 获取打印机的唯一序列号
     */
    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] original = PrintCommands.cmdSnQuery;
        byte[] bytes = DataSend.printerSnGetterInstructionSend(outputStream, inputStream,
                original, 12,
                callback, false);
        byte[] data = DataCheck.parseContainHeadData(bytes, original);
        if (data == null) {
            return "-1";
        }
        // The decoding flag comes from the software version number already stored in the static
        // JCPrinter.printerInfo, not from this reply. A stored 1.5 selects true, and 2.0 or higher
        // selects false, so the result depends on what that shared object holds when this runs.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return DataCheck.checkPrinterSn(data, true);
        } else {
            return DataCheck.checkPrinterSn(data, false);
        }
    }

    /**
     * 获取打印机的硬件版本
     */
    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] original = PrintCommands.cmdTypeL;
        byte[] bytes = DataSend.printerHardWareVersionGetterInstructionSend(outputStream,
                inputStream, original, 9,
                callback, false);
        byte[] data = DataCheck.parseContainHeadData(bytes, original);
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(data, false);
    }

    /**
     * version must be a numeric string: Double.parseDouble throws NumberFormatException for text
     * such as "v1" and NullPointerException for null.
     */
    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        HashMap<String, Object> map = new HashMap<>(7);
        // Because the test is written as !(>=), "NaN" also takes the placeholder path. For
        // example, "1.0" returns empty strings and -3 codes without any I/O, while "1.01" queries
        // the printer.
        if (!(Double.parseDouble(version) >= 1.01)) {
            map.put("RfidUuid", "");
            map.put("RfidBarCode", "");
            map.put("RfidBatchSerialNumber", "");
            map.put("RfidAllPaperMetres", -3);
            map.put("RfidUsedPaperMetres", -3);
            map.put("RfidConsumablesType", -3);
            map.put("RfidDefaultState", -3);
            return map;
        }
        // This query passes true as its last argument, while the other queries in this class pass
        // false.
        HashMap<String, Object> maps = DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
        Object allPaperMetres = maps.get("RfidAllPaperMetres");
        // Both counts are scaled only when the total is an Integer. A value above -1 is multiplied
        // by 10, so 25 becomes 250 and 0 stays 0, while negative codes are kept as they are.
        boolean b = allPaperMetres instanceof Integer;
        if (b) {
            int allNumber = (int) allPaperMetres;
            if (allNumber > -1) {
                maps.put("RfidAllPaperMetres", allNumber * 10);
            }
        }
        Object userPaperMetres = maps.get("RfidUsedPaperMetres");
        if (b) {
            int userNumber = (int) userPaperMetres;
            if (userNumber > -1) {
                maps.put("RfidUsedPaperMetres", userNumber * 10);
            }
        }

        return maps;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // Wraps the single RFID map in a one-element list; no second reading is taken.
        List<HashMap<String, Object>> arrayList = new ArrayList<>();
        arrayList.add(getPrinterRfidParameter(outputStream, inputStream, callback, version));
        return arrayList;
    }

    /**
     * 获取打印机打印的历史信息
     */
    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        HashMap<String, Object> hashMap = new HashMap<>(2);
        ArrayList<PrintingHistoryData> arrayList = new ArrayList<>();

        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, false);
        // An empty reply skips parsing and leaves the list empty, which then yields status -1.
        if (bytes.length > 0) {
            arrayList = DataCheck.printingHistoryData(bytes, callback, true);
        }
        // Status is 0 only when at least one history entry was parsed; the list is stored under
        // rfidHistoryMetres in both cases.
        if (arrayList.size() > 0) {
            hashMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            hashMap.put("rfidHistoryMetresStatusCode", -1);
        }
        hashMap.put("rfidHistoryMetres", arrayList);
        return hashMap;
    }

    /**
     * 获取打印机RFID打印成功次数
     */
    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataCheck.getPrinterRfidSuccessTimes(DataSend.getPrinterRfidSuccessTimes(outputStream,
                inputStream, callback, false));
    }

    /**
     * 获取打印机WIFI网络连接状态
     */
    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    /**
     * 打印机是否支持写入RFID
     */
    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Constant capability flags: RFID writing and material setting are reported as
        // unsupported, while history and RFID success counts are reported as supported.
        return false;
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
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] original = PrintCommands.cmdTypeM;
        byte[] bytes = DataSend.getPrinterBluetoothAddress(outputStream, inputStream,
                original, 13,
                callback, false);
        // The checks run in this order, so a reply containing cmdTypeZero returns "-3" even if it
        // also contains cmdSettingThirtyTwo. Only a reply with neither is parsed for the address.
        if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            return "-3";
        }
        if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }
        byte[] data = DataCheck.parseContainHeadData(bytes, original);
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterMacAddress(data);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] bytes = DataSend.getPrinterInformation(outputStream, inputStream, callback, false);
        // When either marker is found, the result is a fresh PrinterInfo with only the support
        // code set by this method, -3 or -2, checked in the same order as the Bluetooth address
        // query.
        if (DataCheck.isContainData(bytes, PrintCommands.cmdTypeZero)) {
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }
        if (DataCheck.isContainData(bytes, PrintCommands.cmdSettingThirtyTwo)) {
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(bytes, false);
    }
}
