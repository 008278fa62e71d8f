/*
 * Answers status and capability queries for one printer model. It sends query commands over the
 * given streams through DataSend and decodes the replies with DataCheck. Several answers depend on
 * the hardware and software version numbers held in the shared JCPrinter.printerInfo, so those
 * must be filled in before the version-gated methods are called. Below a threshold, those methods
 * return a fixed value without touching the streams. String results use "-1" when the reply part
 * tied to the command cannot be extracted, and "-3" where the query is skipped. RFID and history
 * results are maps with fixed keys.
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
import java.util.HashMap;
import java.util.List;

public class D11PrinterInfoGetter implements PrinterInfoGetter {
    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8, callback,false);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeB, 8, callback,false);
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No network query is sent for this model; -3 comes back without any I/O.
        return -3;
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Hardware version below 2, for example 1, gives a fixed label type of 1 with no query
        // sent, and the shared status flag is set back to enabled first. Version 2 or higher sends
        // the cmdTypeC query and returns DataSend's result.
        if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() < 2) {
            PrinterStatusFlag.getInstance().setEnabled(true);
            return 1;
        } else if (JCPrinter.printerInfo.getPrinterHardwareVersionNumber() >= 2) {
            return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, callback,false);
        } else {
            PrinterStatusFlag.getInstance().setEnabled(true);
            return -1;
        }
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Print mode is fixed at 1 and nothing is sent to the printer.
        return 1;
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return -3;
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] data = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeG, 8, callback,true);
        // The raw reply goes to DataCheck.checkPrinterInfo with 6. getPrinterElectricity uses the
        // same decoder with 9.
        return DataCheck.checkPrinterInfo(6,data);
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        String printerSoftwareVersion;
        byte[] data = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeI, 9, callback,true);
        // The reply is first cut down to the part belonging to the cmdTypeI command. If that step
        // yields null, the result is "-1" and nothing is decoded.
        data = DataCheck.parseContainHeadData(data,PrintCommands.cmdTypeI);
        if (data == null){
            printerSoftwareVersion = "-1";
        }else {
            printerSoftwareVersion = DataCheck.checkPrinterSoftWareVersion(data,true);
        }
        return printerSoftwareVersion;
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] data = DataSend.printerElectricityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeJ, 8, callback,false);
        return DataCheck.checkPrinterInfo(9,data);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        //软件版本低于2.0时返回固定-3
        String printerSoftwareVersion;
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0){
            return "-3";
        }
        byte[] data = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdSnQuery, 12, callback,true);
        data = DataCheck.parseContainHeadData(data,PrintCommands.cmdSnQuery);
        if (data == null){
            printerSoftwareVersion = "-1";
        }else {
            // The decode mode switches at software version 8.0. For example, 3.5 decodes with
            // true, while 8.0 and above decode with false. The local variable holds the serial
            // number despite its name.
            if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 8.0){
                printerSoftwareVersion = DataCheck.checkPrinterSn(data,true);
            }else {
                printerSoftwareVersion = DataCheck.checkPrinterSn(data,false);
            }
        }
        return printerSoftwareVersion;
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback callback) {
        String printerHardwareVersion;
        LogFileUtils.d("D11PrinterInfoGetter","SDK-功能测试-硬件版本号获取-进入D11获取打印机参数信息子类");

        byte[] data = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeL, 9, callback,true);
        LogFileUtils.d("D11PrinterInfoGetter","SDK-功能测试-硬件版本号获取-D11子类发送指令后返回的数据:"+ByteUtil.toHexLog(data));
        // Both the hardware and software version queries share the same shape: extract the reply
        // part for the command, then use "-1" if that part is null.
        byte[] parsedData = DataCheck.parseContainHeadData(data,PrintCommands.cmdTypeL);
        LogFileUtils.d("D11PrinterInfoGetter","SDK-功能测试-硬件版本号获取-D11子类返回数据后解析后返回的数据"+ByteUtil.toHexLog(data));
        if (parsedData == null){
            printerHardwareVersion = "-1";
        }else {
            printerHardwareVersion = DataCheck.checkPrinterHardWareVersion(parsedData,true);
        }
        return printerHardwareVersion;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        HashMap<String, Object> result = new HashMap<>(7);

        // Double.parseDouble throws NumberFormatException for a non-numeric version and
        // NullPointerException for null, and neither is caught here. A version of "3.00" or higher
        // sends the RFID query; anything lower returns placeholders, with empty strings for the
        // text fields and -3 for the numbers.
        if (Double.parseDouble(version)>=3.00){
            return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback,true));
        }else {
            result.put("RfidUuid","");
            result.put("RfidBarCode","");
            result.put("RfidBatchSerialNumber","");
            result.put("RfidAllPaperMetres",-3);
            result.put("RfidUsedPaperMetres",-3);
            result.put("RfidConsumablesType",-3);
            result.put("RfidDefaultState",-3);
            return result;
        }
    }

    @Override
    public List<HashMap<String,Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        List<HashMap<String,Object>> list = new ArrayList<>();
        // The list always holds exactly one map, the same one getPrinterRfidParameter returns.
        list.add(getPrinterRfidParameter(outputStream,inputStream,callback,version));
        return list;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        //是否支持读取打印机内部历史记录
        return JCPrinter.printerInfo.getPrinterSoftwareVersionNumber()>=3.27;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        //是否支持读取打印机内部RFID最近一次信息
        double printerSoftwareVersionNumber = JCPrinter.printerInfo.getPrinterSoftwareVersionNumber();
        // Supported inside two version windows: 3.30 gives true, 3.62 and 3.63 give false, and
        // 3.64 or above gives true again.
        return (printerSoftwareVersionNumber >= 3.29 && printerSoftwareVersionNumber < 3.62) || printerSoftwareVersionNumber >= 3.64;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        //打印机是否支持写RFID
        return false;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] data;
        List<PrintingHistoryData> list = new ArrayList<>();
        HashMap<String, Object> result = new HashMap<>(2);
        // Uses the same 3.27 threshold as isSupportGetPrinterHistory. Below it, status -3 and an
        // empty list are returned without I/O.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber()<3.27){
            result.put("rfidHistoryMetresStatusCode",-3);
            result.put("rfidHistoryMetres",list);
            return result;
        }else {
            data = DataSend.printerPrintingHistorySend(outputStream,inputStream,callback,true);
            // An empty reply skips decoding. The status is then 0 only when at least one record
            // was decoded, and -1 otherwise.
            if (data.length>0){
                list = DataCheck.printingHistoryData(data,callback,false);
            }
            if (list.size()>0){
                result.put("rfidHistoryMetresStatusCode",0);
            }else {
                result.put("rfidHistoryMetresStatusCode",-1);
            }
            result.put("rfidHistoryMetres",list);
            return result;
        }
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Uses the version windows of isSupportGetPrinterSuccessRfid. Outside them, the default
        // state is -3 and both counters are -1, with no I/O.
        if (isSupportGetPrinterSuccessRfid()){
            return DataCheck.getPrinterRfidSuccessTimes(DataSend.getPrinterRfidSuccessTimes(outputStream,inputStream,callback,false));
        }else {
            HashMap<String, Object> result = new HashMap<>(3);
            result.put("RfidDefaultState",-3);
            result.put("RfidReadTotalNumber",-1);
            result.put("RfidReadSuccessNumber",-1);
            return result;
        }
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback callback) {
        byte[] data = DataSend.getPrinterBluetoothAddress(outputStream,inputStream,PrintCommands.cmdTypeM,13,callback,false);
        // cmdTypeZero is checked before cmdSettingThirtyTwo, so a reply containing both markers
        // yields "-3". Only a reply with neither marker reaches header extraction and MAC
        // decoding.
        if (DataCheck.isContainData(data,PrintCommands.cmdTypeZero)){
            return "-3";
        }else if (DataCheck.isContainData(data,PrintCommands.cmdSettingThirtyTwo)){
            return "-2";
        }else {
            data = DataCheck.parseContainHeadData(data,PrintCommands.cmdTypeM);
            if (data==null){
                return "-1";
            }else {
                return DataCheck.checkPrinterMacAddress(data);
            }
        }
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No information query is sent. The shared printerInfo object itself is marked -3 and
        // returned, so the caller receives that shared instance.
        JCPrinter.printerInfo.setIsSupportGetPrinterInfo(-3);
        return JCPrinter.printerInfo;
    }
}
