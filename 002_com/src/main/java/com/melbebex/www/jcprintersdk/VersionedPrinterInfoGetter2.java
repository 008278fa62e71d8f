/*
 * Answers printer queries for density, speed, label type, auto shutdown, software and hardware
 * versions, battery, serial number, RFID data, print history, RFID read counts, Bluetooth address,
 * area code and voice levels. Queried values are sent through DataSend over the given streams and
 * decoded with DataCheck. Other methods return fixed values such as -3, "-3", 1 or an empty object
 * without any I/O. Several answers depend on version numbers held in the shared
 * JCPrinter.printerInfo, while the constructor's version sets the flag passed to the version
 * parsers.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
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

public class VersionedPrinterInfoGetter2 implements PrinterInfoGetter {

    /**
     * Values below 2 pass true to the software and hardware version parsers.
     */
    public int version;

    public VersionedPrinterInfoGetter2(int version) {
        this.version = version;
    }

    /**
     * The density comes straight from DataSend as an int, with no header parsing done here.
     */
    @Override
    public int getPrinterDensity(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        //获取浓度
        return DataSend.printerDensityGetterInstructionSend(mOutputStream, mInputStream, PrintCommands.cmdDensityQuery, 8, bloothCallBack, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        //获取速度
        byte[] printerSpeedTagByte = PrintCommands.cmdTypeB;
        return DataSend.printerSpeedGetterInstructionSend(mOutputStream, mInputStream, printerSpeedTagByte, 8, bloothCallBack, false);
    }

    @Override
    public int getLabelType(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        //获取纸张类型
        int lableType;
        // Hardware below 2.0 reports label type 1 and enables PrintStateHolder without a query;
        // 2.0 and above asks the printer. The final branch runs only when neither comparison
        // holds, which for a floating value means NaN.
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2.0) {
            lableType = 1;
            PrintStateHolder.getInstance().setEnabled(true);
        } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
            byte[] printerLabelTagByte = PrintCommands.cmdTypeC;
            lableType = DataSend.printerLabelGetterInstructionSend(mOutputStream, mInputStream, printerLabelTagByte, 8, bloothCallBack, false);
        } else {
            lableType = -1;
            PrintStateHolder.getInstance().setEnabled(true);
        }
        return lableType;
    }


    @Override
    public int getPrintMode(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        //获取打印方式
        int printMode;
        // The print mode is fixed at 1 without contacting the printer.
        printMode = 1;
        return printMode;
    }

    @Override
    public int getPrinterLanguage(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        //获取打印机语言
        return -3;
    }

    @Override
    public int getAutoShutDownTime(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        //获取自动关机时间
        byte[] printerAutoShutDownTimeTagByteTemp = DataSend.printerAutoShutDownTimeGetterInstructionSend(mOutputStream, mInputStream, PrintCommands.cmdTypeG, 8, bloothCallBack, true);
        // The cmdTypeG reply is decoded by checkPrinterInfo with selector 6; the battery query
        // uses 9 instead.
        return DataCheck.checkPrinterInfo(6, printerAutoShutDownTimeTagByteTemp);
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        //获取打印机软件版本号
        byte[] softWareVersionTagByte = PrintCommands.cmdTypeI;
        byte[] printerSoftWareVersionTemp = DataSend.printerSoftWareVersionGetterInstructionSend(mOutputStream, mInputStream, softWareVersionTagByte, 9, bloothCallBack, true);
        // A reply without the cmdTypeI header returns "-1"; otherwise the version text is parsed,
        // using the alternate mode when version is below 2.
        byte[] printerSoftWareVersionTemp1 = DataCheck.parseContainHeadData(printerSoftWareVersionTemp, softWareVersionTagByte);
        if (printerSoftWareVersionTemp1 == null) {
            return "-1";
        } else {
            return DataCheck.checkPrinterSoftWareVersion(printerSoftWareVersionTemp1, version < 2);
        }
    }

    @Override
    public int getPrinterElectricity(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        //获取电量
        byte[] electricityTagByte = PrintCommands.cmdTypeJ;
        byte[] printerElectricityTemp = DataSend.printerElectricityGetterInstructionSend(mOutputStream, mInputStream, electricityTagByte, 8, bloothCallBack, false);
        return DataCheck.checkPrinterInfo(9, printerElectricityTemp);
    }

    @Override
    public String getPrinterSn(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        // Firmware below 2.0 returns -3 without a query. From 2.0 up to but excluding 8.0 the
        // serial is parsed with true, and from 8.0 on with false; for example, 3.5 uses true.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return "-3";
        } else {
            byte[] printerSnTagByte = PrintCommands.cmdSnQuery;
            byte[] printerSnTemp = DataSend.printerSnGetterInstructionSend(mOutputStream, mInputStream, printerSnTagByte, bloothCallBack, true);
            byte[] printerSnTemp1 = DataCheck.parseContainHeadData(printerSnTemp, printerSnTagByte);
            if (printerSnTemp1 == null) {
                return "-1";
            } else if ((JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 8.0)) {
                return DataCheck.checkPrinterSn(printerSnTemp1, true);
            } else {
                return DataCheck.checkPrinterSn(printerSnTemp1, false);
            }
        }
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        //获取硬件版本号
        byte[] printerHardWareVersionTagByte = PrintCommands.cmdTypeL;
        byte[] printerHardWareVersionTemp = DataSend.printerHardWareVersionGetterInstructionSend(mOutputStream, mInputStream, printerHardWareVersionTagByte, 9, bloothCallBack, true);
        byte[] printerHardWareVersionTemp1 = DataCheck.parseContainHeadData(printerHardWareVersionTemp, printerHardWareVersionTagByte);
        if (printerHardWareVersionTemp1 == null) {
            return "-1";
        } else {
            return DataCheck.checkPrinterHardWareVersion(printerHardWareVersionTemp1, version < 2);
        }
    }


    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack, String softwareVersion) {
        HashMap<String, Object> printerRfidParametersTemp = new HashMap<>(7);
        // softwareVersion is parsed as a double, so null or non-numeric text throws before any
        // I/O. Below 3.0, a seven-entry map of empty strings and -3 values is returned without
        // contacting the printer.
        double softwareVersionCode = Double.parseDouble(softwareVersion);
        if (softwareVersionCode < 3.0) { //低版本返回空的RFID数据
            printerRfidParametersTemp.put("RfidUuid", "");
            printerRfidParametersTemp.put("RfidBarCode", "");
            printerRfidParametersTemp.put("RfidBatchSerialNumber", "");
            printerRfidParametersTemp.put("RfidAllPaperMetres", -3);
            printerRfidParametersTemp.put("RfidUsedPaperMetres", -3);
            printerRfidParametersTemp.put("RfidConsumablesType", -3);
            printerRfidParametersTemp.put("RfidDefaultState", -3);
            return printerRfidParametersTemp;
        } else {
            // From 3.0 upward, the whole map is built from the RFID query reply.
            byte[] printerRfidParameters = DataSend.printerRFIDInfoGetterInstructionSend(mOutputStream, mInputStream, bloothCallBack, true);
            return DataCheck.checkPrinterRfidParameter(printerRfidParameters);
        }

    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack, String softwareVersion) {
        // Wraps the single parameter map in a one-element list, so this model always reports
        // exactly one entry.
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        HashMap<String,Object> printerRfidParameters =  getPrinterRfidParameter(mOutputStream,mInputStream,bloothCallBack,softwareVersion);
        list.add(printerRfidParameters);
        return list;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        List<PrintingHistoryData> printingHistoryData = new ArrayList<>();
        HashMap<String, Object> printingHistoryTemp = new HashMap<>(2);
        // With supported firmware, the status is 0 when at least one record was decoded and -1
        // otherwise, including for an empty reply. Unsupported firmware gets -3. The
        // rfidHistoryMetres key is present in all three cases, holding an empty list when nothing
        // was decoded.
        if (isSupportGetPrinterHistory()) {
            byte[] printerPrintHistoryTemp = DataSend.printerPrintingHistorySend(mOutputStream, mInputStream, bloothCallBack, true);
            if (printerPrintHistoryTemp.length > 0) {
                printingHistoryData = DataCheck.printingHistoryData(printerPrintHistoryTemp, bloothCallBack, false);
            }
            if (printingHistoryData.size() > 0) {
                printingHistoryTemp.put("rfidHistoryMetresStatusCode", 0);
            } else {
                printingHistoryTemp.put("rfidHistoryMetresStatusCode", -1);
            }
            printingHistoryTemp.put("rfidHistoryMetres", printingHistoryData);
        } else {
            printingHistoryTemp.put("rfidHistoryMetresStatusCode", -3);
            printingHistoryTemp.put("rfidHistoryMetres", printingHistoryData);
        }

        return printingHistoryTemp;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        // Supported firmware returns the parsed reply. Otherwise a three-entry map is returned
        // with state -3 and both counts set to -1.
        if (isSupportGetPrinterSuccessRfid()) {
            byte[] printerRfidSuccessTimesTemp = DataSend.getPrinterRfidSuccessTimes(mOutputStream, mInputStream, bloothCallBack, false);
            return DataCheck.getPrinterRfidSuccessTimes(printerRfidSuccessTimesTemp);
        }
        HashMap<String, Object> printerRfidSuccessTimesTemp = new HashMap<>(3);
        printerRfidSuccessTimesTemp.put("RfidDefaultState", -3);
        printerRfidSuccessTimesTemp.put("RfidReadTotalNumber", -1);
        printerRfidSuccessTimesTemp.put("RfidReadSuccessNumber", -1);
        return printerRfidSuccessTimesTemp;
    }

    @Override
    public int getPrinterNetworkState(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        return -3;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        // Examples: 3.27 and 3.30 qualify, while 3.26 does not.
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 3.27;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        double mPrinterSoftwareVersion = JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
        // True from 3.29 up to but excluding 3.62, and from 3.64 on. Examples: 3.50 returns true,
        // while 3.62 and 3.63 return false.
        return (mPrinterSoftwareVersion>=3.29 && mPrinterSoftwareVersion<3.62) || mPrinterSoftwareVersion>=3.64;
    }


    @Override
    public String getPrinterBluetoothAddress(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        //获取到打印机的Mac地址
        byte[] bluetoothAddressTag = PrintCommands.cmdTypeM;
        byte[] btAddressTemp = DataSend.getPrinterBluetoothAddress(mOutputStream, mInputStream, bluetoothAddressTag, 13, bloothCallBack, false);
        // The markers are checked before the header: cmdTypeZero gives -3, cmdSettingThirtyTwo
        // gives -2, and a missing cmdTypeM header gives -1.
        if (DataCheck.isContainData(btAddressTemp, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(btAddressTemp, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        } else {
            byte[] btAddressTemp1 = DataCheck.parseContainHeadData(btAddressTemp, bluetoothAddressTag);
            if (btAddressTemp1 == null) {
                return "-1";
            } else {
                return DataCheck.checkPrinterMacAddress(btAddressTemp1);
            }

        }

    }


    @Override
    public PrinterInfo getPrinterInformation(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        // No query is made. The shared JCPrinter.printerInfo is marked with support code -3 and
        // that same instance is returned, so changes the caller makes affect shared state.
        JCPrinter.printerInfo.setIsSupportGetPrinterInfo(-3);
        return JCPrinter.printerInfo;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }


    @Override
    public int getAreaCode(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        byte[] printerAreaTemp1 = DataSend.printerAreaGetterInstructionSend(mOutputStream, mInputStream, PrintCommands.cmdTypeO, 9, bloothCallBack, true);
        byte[] printerAreaTemp = DataCheck.parseContainHeadData(printerAreaTemp1, PrintCommands.cmdTypeO);
        // The header-stripped result goes to checkAreaCode without a null check, so that parser
        // decides what a missing cmdTypeO header yields.
        return DataCheck.checkAreaCode(printerAreaTemp);
    }

    @Override
    public int getVolumeLevel(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        return -3;
    }

    @Override
    public String getWifiConfig(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        return "-3";
    }

    @Override
    public int getDeviceVoice(OutputStream mOutputStream, InputStream mInputStream) {
        byte[] voiceTemp = DataSend.getDeviceVoiceSend(mOutputStream, mInputStream);
        // Device voice replies must start with cmdBarcodeHeader; a missing header returns -1.
        byte[] voiceTemp1 = DataCheck.parseContainHeadData(voiceTemp, PrintCommands.cmdBarcodeHeader);
        if (voiceTemp1 == null) {
            return -1;
        } else {
            return DataCheck.checkVoice(voiceTemp1);
        }
    }

    @Override
    public int getBluetoothVoice(OutputStream mOutputStream, InputStream mInputStream) {
        byte[] voiceTemp = DataSend.getBluetoothVoiceSend(mOutputStream, mInputStream);
        // Bluetooth voice replies are matched against cmdBarcodeFive instead, and a missing header
        // again returns -1.
        byte[] voiceTemp1 = DataCheck.parseContainHeadData(voiceTemp, PrintCommands.cmdBarcodeFive);
        if (voiceTemp1 == null) {
            return -1;
        } else {
            return DataCheck.checkVoice(voiceTemp1);
        }
    }

    @Override
    public int getTestPage(OutputStream mOutputStream, InputStream mInputStream) {
        return -3;
    }

    @Override
    public LogBean getPrinterLog(OutputStream mOutputStream, InputStream mInputStream) {
        // Returns an empty LogBean without contacting the printer.
        return new LogBean();
    }
}
