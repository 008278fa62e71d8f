/*
 * Answers printer-information queries by sending commands through DataSend and decoding the
 * replies with DataCheck. Many answers depend on version numbers held in the shared
 * JCPrinter.printerInfo. That object must already hold the versions, because the label type,
 * serial number, history and RFID success queries read them before deciding whether to send
 * anything. Several queries return fixed values such as -3 or "-3" without touching the streams.
 * The string queries return "-1" when parseContainHeadData gives null. The model field only picks
 * the flag passed to the version decoders.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ModelPrinterInfoGetter implements PrinterInfoGetter {
    /**
     * With model 2, the software and hardware version decoders receive false; every other model
     * passes true.
     */
    public int model;


    public ModelPrinterInfoGetter(int modeL) {
        model = modeL;
    }


    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8, callback, false);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeB, 8, callback, false);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // 2.0以下默认
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2.0) {
            // Below 2.0 the label type is fixed at 1 and the status flag is switched on without
            // asking the printer.
            PrinterStatusFlag.getInstance().setEnabled(true);
            return 1;
        }
        // 硬件版本大于等于2
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2.0) {
            return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, callback, false);

        } else {
            PrinterStatusFlag.getInstance().setEnabled(true);
            return -1;
        }
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return 1;
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The reply goes to checkPrinterInfo with selector 6; getPrinterElectricity uses the same
        // decoder with 9.
        byte[] mReceiveData = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeG, 8, callback, true);

        return DataCheck.checkPrinterInfo(6,mReceiveData);
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] mReceiveData = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeI, 9, callback, true);
        mReceiveData = DataCheck.parseContainHeadData(mReceiveData, PrintCommands.cmdTypeI);

        if (mReceiveData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSoftWareVersion(mReceiveData, model==2?false:true);
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] mReceiveData = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeJ, 8, callback, false);
        // A reply equal to twenty zero bytes is treated as no answer and gives -1 without
        // decoding.
        if (!Arrays.equals(mReceiveData, new byte[20])) {
            return DataCheck.checkPrinterInfo(9,mReceiveData);
        }
        return -1;
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Serial number queries start at software version 2.0. Below 8 the decoder gets true; from
        // 8 on it gets false.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return "-3";
        }
        byte[] mReceiveData = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdSnQuery, 12, callback, true);
        mReceiveData = DataCheck.parseContainHeadData(mReceiveData, PrintCommands.cmdSnQuery);
        if (mReceiveData == null) {
            return "-1";
        }
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 8) {
            return DataCheck.checkPrinterSn(mReceiveData, true);
        } else {
            return DataCheck.checkPrinterSn(mReceiveData, false);
        }
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        LogFileUtils.d("D11PrinterInfoGetter","SDK-功能测试-硬件版本号获取-进入D11获取打印机参数信息子类");
        byte[] mReceiveData = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeL, 9, callback, true);
        LogFileUtils.d("D11PrinterInfoGetter","SDK-功能测试-硬件版本号获取-D11子类发送指令后返回的数据:" + ByteUtil.toHexLog(mReceiveData));

        byte[] parsedData = DataCheck.parseContainHeadData(mReceiveData, PrintCommands.cmdTypeL);
        LogFileUtils.d("D11PrinterInfoGetter","SDK-功能测试-硬件版本号获取-D11子类返回数据后解析后返回的数据" + ByteUtil.toHexLog(mReceiveData));
        if (parsedData == null) {
            return "-1";
        }
        return DataCheck.checkPrinterHardWareVersion(parsedData,model==2?false:true);

    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String softWareVersion) {
        // softWareVersion must parse as a number. A non-numeric string throws
        // NumberFormatException and null throws NullPointerException.
        HashMap<String, Object> resultMaps = new HashMap<>(7);
        // 如果软件版本号大于等于V3的版本
        if (Double.parseDouble(softWareVersion) >= 3) {
            return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback, true));
        } else {
            // Below version 3 no command is sent, and the seven keys get empty strings or -3.
            resultMaps.put("RfidUuid", "");
            resultMaps.put("RfidBarCode", "");
            resultMaps.put("RfidBatchSerialNumber", "");
            resultMaps.put("RfidAllPaperMetres", -3);
            resultMaps.put("RfidUsedPaperMetres", -3);
            resultMaps.put("RfidConsumablesType", -3);
            resultMaps.put("RfidDefaultState", -3);
        }
        return resultMaps;
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String softWareVersion) {
        List<HashMap<String, Object>> hashMapList = new ArrayList<>();
        // Always a one-element list holding the single-reader result.
        hashMapList.add(getPrinterRfidParameter(outputStream, inputStream, callback, softWareVersion));
        return hashMapList;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        List<PrintingHistoryData> hashMapList = new ArrayList<>();
        HashMap<String, Object> resultMap = new HashMap<>(2);
        // Before software version 3.27 no command is sent, and the result is status -3 with an
        // empty list. isSupportGetPrinterHistory uses the same threshold.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 3.27) {
            resultMap.put("rfidHistoryMetresStatusCode", -3);
            resultMap.put("rfidHistoryMetres", hashMapList);
            return resultMap;
        }
        byte[] receivedBytes;
        receivedBytes = DataSend.printerPrintingHistorySend(outputStream, inputStream, callback, true);

        // An empty reply skips decoding. The status is then -1, just as when decoding yields no
        // records.
        if (receivedBytes.length > 0) {
            hashMapList = DataCheck.printingHistoryData(receivedBytes, callback, false);
        }
        if (hashMapList.size() > 0) {
            resultMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            resultMap.put("rfidHistoryMetresStatusCode", -1);
        }
        resultMap.put("rfidHistoryMetres", hashMapList);
        return resultMap;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {

        // Unsupported versions get -3 and two counts of -1 without any command being sent.
        if (isSupportGetPrinterSuccessRfid()) {
            byte[] mReceiveData = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream, callback, false);
            return DataCheck.getPrinterRfidSuccessTimes(mReceiveData);
        } else {
            HashMap<String, Object> resultMap = new HashMap<>(3);
            resultMap.put("RfidDefaultState", -3);
            resultMap.put("RfidReadTotalNumber", -1);
            resultMap.put("RfidReadSuccessNumber", -1);
            return resultMap;
        }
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
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() >= 3.27;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        double Str = JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
        // Example: 3.30 and 3.64 pass, 3.62 and 3.63 fall in the excluded gap, and 3.28 is too
        // low.
        return (Str >= 3.29 && Str < 3.62) || (Str >= 3.64);
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
        // 获取打印机M地址
        try {
            // The software version is read again from the printer here instead of from
            // printerInfo, and it is always decoded with true, whatever the model.
            byte[] mReceiveData = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeI, 9, callback, true);
            mReceiveData = DataCheck.parseContainHeadData(mReceiveData, PrintCommands.cmdTypeI);
            if (mReceiveData == null) {
                return "-1";
            }

            // 软件版本号低于9不支持
            if (Float.parseFloat(DataCheck.checkPrinterSoftWareVersion(mReceiveData, true)) < 9) {
                return "-3";
            }

            mReceiveData = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrintCommands.cmdTypeM, 13, callback, false);
            //是否等于错误蓝牙地址
            if (DataCheck.isContainData(mReceiveData, PrintCommands.cmdTypeZero)) {
                return "-3";
            }
            // 如果是非法错误地址
            if (DataCheck.isContainData(mReceiveData, PrintCommands.cmdSettingThirtyTwo)) {
                return "-2";
            }
            mReceiveData = DataCheck.parseContainHeadData(mReceiveData, PrintCommands.cmdTypeM);
            if (mReceiveData == null) {
                return "-1";
            }
            return DataCheck.checkPrinterMacAddress(mReceiveData);

        } catch (Exception mException) {
            return "-3";
        }
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Marks the shared info object with -3 and returns that same object, so any change a
        // caller makes to it changes the shared state.
        JCPrinter.printerInfo.setIsSupportGetPrinterInfo(-3);
        return JCPrinter.printerInfo;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }
}
