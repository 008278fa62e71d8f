/*
 * Answers printer queries by sending a command through DataSend over the given streams and
 * decoding the reply with DataCheck, usually after parseContainHeadData checks it against the
 * command bytes. Many answers depend on the firmware or hardware version numbers in the shared
 * JCPrinter.printerInfo. Features the printer lacks return -3 or "-3" without any exchange, and
 * missing reply data usually gives -1 or "-1". The constructor's version only picks the decoding
 * variant for the software and hardware version replies.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class VersionedPrinterInfoGetter implements PrinterInfoGetter {
    /**
     * Protocol version from the constructor; values below 2 select the other decoding form in the
     * software and hardware version queries.
     */
    public int version;

    public VersionedPrinterInfoGetter(int version) {
        this.version = version;
    }


    @Override
    public int getPrinterDensity(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(mOutputStream, mInputStream, PrintCommands.cmdDensityQuery, 8, callback, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(mOutputStream, mInputStream, PrintCommands.cmdTypeB, 8, callback, false);
    }

    @Override
    public int getLabelType(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        int labelTypeValue = 1;
        // Hardware below 2.0 reports label type 1 without a query and enables PrintStateHolder;
        // from 2.0 on the printer is asked.
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2.0) {
            PrintStateHolder.getInstance().setEnabled(true);
            labelTypeValue = 1;
        } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
            labelTypeValue = DataSend.printerLabelGetterInstructionSend(mOutputStream, mInputStream, PrintCommands.cmdTypeC, 8, callback, false);
        } else {
            PrintStateHolder.getInstance().setEnabled(true);
            labelTypeValue = -1;
        }
        return labelTypeValue;
    }

    @Override
    public int getPrintMode(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        int printModeValue = 1;
        // 固定返回，不发送指令
        return printModeValue;
    }

    @Override
    public int getPrinterLanguage(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        // 不支持此指令
        return -3;
    }

    @Override
    public int getAutoShutDownTime(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        byte[] result = DataSend.printerAutoShutDownTimeGetterInstructionSend(mOutputStream, mInputStream, PrintCommands.cmdTypeG, 8, callback, true);
        // The raw reply, not one passed through parseContainHeadData, is decoded with 6 passed to
        // checkPrinterInfo.
        return DataCheck.checkPrinterInfo(6, result);
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        // Stays "-1" when parseContainHeadData finds no data for the command; otherwise protocol
        // versions below 2 select the decoding variant.
        String result = "-1";
        byte[] cmd = PrintCommands.cmdTypeI;
        byte[] data = DataCheck.parseContainHeadData(DataSend.printerSoftWareVersionGetterInstructionSend(mOutputStream, mInputStream, cmd, 9, callback, true), cmd);
        if (data != null) {
            result = DataCheck.checkPrinterSoftWareVersion(data, version < 2);
        }
        return result;
    }

    @Override
    public int getPrinterElectricity(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        int electricity = -1;
        byte[] data = DataSend.printerElectricityGetterInstructionSend(mOutputStream, mInputStream, PrintCommands.cmdTypeJ, 8, callback, false);
        // A reply equal to 20 zero bytes is treated as no answer and leaves -1; any other reply is
        // decoded by checkPrinterInfo with 9.
        if (!Arrays.equals(data, new byte[20])) {
            electricity = DataCheck.checkPrinterInfo(9, data);
        }
        return electricity;
    }

    // 获取设备SN
    @Override
    public String getPrinterSn(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        // Firmware below 2.0 gets "-3" with no exchange. Below 8.0 the serial is decoded with the
        // true variant, so firmware 5.1 uses true and 8.0 uses false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return "-3";    //当前固件版本不支持此指令
        }
        String result = "-1";
        byte[] cmd = PrintCommands.cmdSnQuery;
        byte[] data = DataCheck.parseContainHeadData(DataSend.printerSnGetterInstructionSend(mOutputStream, mInputStream, cmd, callback, true), cmd);
        if (data != null) {
            if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 8.0) {
                result = DataCheck.checkPrinterSn(data, true);
            } else {
                result = DataCheck.checkPrinterSn(data, false);
            }
        }
        return result;
    }

    // 获取机器HardWareVersion
    @Override
    public String getPrinterHardWareVersion(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        String result = "-1";
        byte[] cmd = PrintCommands.cmdTypeL;
        byte[] data = DataCheck.parseContainHeadData(DataSend.printerHardWareVersionGetterInstructionSend(mOutputStream, mInputStream, cmd, 9, callback, true), cmd);
        if (data != null) {
            result = DataCheck.checkPrinterHardWareVersion(data, version < 2);
        }
        return result;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream mOutputStream, InputStream mInputStream, Callback callback, String printerSoftwareVersion) {
        HashMap<String, Object> rfidParametersMap = new HashMap<>(7);
        // The version string is parsed here, so a non-numeric value throws NumberFormatException.
        // Below 3.0 the seven keys are filled with empty strings and -3 instead of querying.
        if (Double.parseDouble(printerSoftwareVersion) >= 3.0) {
            rfidParametersMap = DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(mOutputStream, mInputStream, callback, true));
        } else {
            rfidParametersMap.put("RfidUuid", "");
            rfidParametersMap.put("RfidBarCode", "");
            rfidParametersMap.put("RfidBatchSerialNumber", "");
            rfidParametersMap.put("RfidAllPaperMetres", -3);
            rfidParametersMap.put("RfidUsedPaperMetres", -3);
            rfidParametersMap.put("RfidConsumablesType", -3);
            rfidParametersMap.put("RfidDefaultState", -3);
        }
        return rfidParametersMap;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream mOutputStream, InputStream mInputStream, Callback callback, String printerSoftwareVersion) {
        List<HashMap<String, Object>> rfidParametersList = new ArrayList<>();
        // Always a one-entry list wrapping the single result from getPrinterRfidParameter.
        rfidParametersList.add(getPrinterRfidParameter(mOutputStream, mInputStream, callback, printerSoftwareVersion));
        return rfidParametersList;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        List<PrintingHistoryData> rfidHistoryMetres = new ArrayList<>();
        HashMap<String, Object> rfidHistoryMetresMap = new HashMap<>(2);
        // Firmware below 3.27, the same threshold isSupportGetPrinterHistory uses, gets status -3
        // with an empty list and no exchange.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 3.27) {
            rfidHistoryMetresMap.put("rfidHistoryMetresStatusCode", -3);
            rfidHistoryMetresMap.put("rfidHistoryMetres", rfidHistoryMetres);
            return rfidHistoryMetresMap;
        }
        byte[] printPrintingHistoryResult = DataSend.printerPrintingHistorySend(mOutputStream, mInputStream, callback, true);
        if (printPrintingHistoryResult.length > 0) {
            rfidHistoryMetres = DataCheck.printingHistoryData(printPrintingHistoryResult, callback, false);
        }
        // Status 0 needs at least one decoded entry; an empty reply or one that decodes to nothing
        // gives -1.
        if (rfidHistoryMetres.size() > 0) {
            rfidHistoryMetresMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            rfidHistoryMetresMap.put("rfidHistoryMetresStatusCode", -1);
        }
        rfidHistoryMetresMap.put("rfidHistoryMetres", rfidHistoryMetres);
        return rfidHistoryMetresMap;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        // Unsupported firmware gets a state of -3 and counts of -1 without any command being sent.
        if (isSupportGetPrinterSuccessRfid()) {
            return DataCheck.getPrinterRfidSuccessTimes(DataSend.getPrinterRfidSuccessTimes(mOutputStream, mInputStream, callback, false));
        }
        HashMap<String, Object> tmpMap = new HashMap<>(3);
        tmpMap.put("RfidDefaultState", -3);
        tmpMap.put("RfidReadTotalNumber", -1);
        tmpMap.put("RfidReadSuccessNumber", -1);
        return tmpMap;
    }

    @Override
    public int getPrinterNetworkState(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        // Network state, volume level and Wi-Fi configuration are all answered with -3 without any
        // exchange.
        return -3;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        return false;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 3.27;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        double softwareVersionNumber = JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
        // Supported from 3.29 up to but excluding 3.62, and again from 3.64: 3.5 and 3.7 qualify,
        // while 3.62 and 3.63 do not.
        return (softwareVersionNumber >= 3.29 && softwareVersionNumber < 3.62) || softwareVersionNumber >= 3.64;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        try {
            // Asks the printer for its software version again instead of reading printerInfo,
            // always with the true decoding variant; below 9 the address query is not sent and
            // "-3" is returned.
            byte[] cmdTypeI = PrintCommands.cmdTypeI;
            byte[] printerSoftWareVersion = DataCheck.parseContainHeadData(DataSend.printerSoftWareVersionGetterInstructionSend(mOutputStream, mInputStream,
                    cmdTypeI, 9, callback, true), cmdTypeI);
            if (printerSoftWareVersion == null) {
                return "-1";
            }
            String printerSoftWareVersionValue = DataCheck.checkPrinterSoftWareVersion(printerSoftWareVersion, true);
            if (Float.parseFloat(printerSoftWareVersionValue) < 9) {
                return "-3";
            }
            byte[] cmdTypeM = PrintCommands.cmdTypeM;
            byte[] printerBluetoothAddressSend = DataSend.getPrinterBluetoothAddress(mOutputStream, mInputStream, cmdTypeM, 13, callback, false);
            // A reply holding cmdTypeZero counts as unsupported ("-3") and one holding
            // cmdSettingThirtyTwo as a parameter error ("-2"); both are checked before the address
            // is parsed.
            if (DataCheck.isContainData(printerBluetoothAddressSend, PrintCommands.cmdTypeZero)) {
                return "-3";
            }
            if (DataCheck.isContainData(printerBluetoothAddressSend, PrintCommands.cmdSettingThirtyTwo)) {
                return "-2";  //指令参数错误
            }
            byte[] macAddress = DataCheck.parseContainHeadData(printerBluetoothAddressSend, cmdTypeM);
            if (macAddress == null) {
                return "-1";
            }
            return DataCheck.checkPrinterMacAddress(macAddress);
        } catch (Exception exception) {
            return "-3";
        }
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        // No command is sent: the shared printerInfo gets -3 in its support flag and that same
        // object is returned, so every holder of it sees the change.
        JCPrinter.printerInfo.setIsSupportGetPrinterInfo(-3);
        return JCPrinter.printerInfo;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public int getAreaCode(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        byte[] data = DataCheck.parseContainHeadData(DataSend.printerAreaGetterInstructionSend(mOutputStream, mInputStream, PrintCommands.cmdTypeO, 9, callback, true), PrintCommands.cmdTypeO);
        return DataCheck.checkAreaCode(data);
    }

    @Override
    public int getVolumeLevel(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        return -3;
    }

    @Override
    public String getWifiConfig(OutputStream mOutputStream, InputStream mInputStream, Callback callback) {
        return "-3";
    }

    /**
     * 查询设备蜂鸣器是否打开
     *
     * @param mOutputStream the m output stream
     * @param mInputStream  the m input stream
     * @return int device voice  -1：异常
     */
    @Override
    public int getDeviceVoice(OutputStream mOutputStream, InputStream mInputStream) {
        // The two voice queries differ only in their request and in the header searched for; when
        // no data matches, -1 is returned before checkVoice runs.
        byte[] data = DataCheck.parseContainHeadData(DataSend.getDeviceVoiceSend(mOutputStream, mInputStream), PrintCommands.cmdBarcodeHeader);
        if (data == null) {
            return -1;
        }
        return DataCheck.checkVoice(data);
    }

    /**
     * 查询蓝牙配对时的音频通知是否打开
     *
     * @param mOutputStream the m output stream
     * @param mInputStream  the m input stream
     * @return int bluetooth voice  -1：异常
     */
    @Override
    public int getBluetoothVoice(OutputStream mOutputStream, InputStream mInputStream) {
        byte[] data = DataCheck.parseContainHeadData(DataSend.getBluetoothVoiceSend(mOutputStream, mInputStream), PrintCommands.cmdBarcodeFive);
        if (data == null) {
            return -1;
        }
        return DataCheck.checkVoice(data);
    }

    @Override
    public int getTestPage(OutputStream mOutputStream, InputStream mInputStream) {
        // Always -3, with no command sent.
        int result = -3;
        return result;
    }

    @Override
    public LogBean getPrinterLog(OutputStream mOutputStream, InputStream mInputStream) {
        // A new LogBean with nothing filled in from the printer.
        LogBean logBean = new LogBean();
        return logBean;
    }
}
