/*
 * Answers printer queries by sending one command through DataSend and decoding the reply with
 * DataCheck. String and int results share one code scheme: -3 means not supported, -2 means busy,
 * -1 means the reply could not be parsed, and a nonzero transport state is returned unchanged.
 * supportState gates the area-code, voice and anti-counterfeit queries, which return fixed values
 * without any I/O when it is 0. Serial-number decoding and RFID-write support depend on static
 * state in OldPrinter, which must already be set. Of all the methods, only getPrintingHistory
 * forwards its callback.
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
import com.melbebex.www.jcprintersdk.printerInterface.PrinterSupportrWriteRfid;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterInfoQuery2 implements PrinterInfoGetter, PrinterSupportrWriteRfid {

    /**
     * When this is 0, getAreaCode returns 0, getDeviceVoice and getBluetoothVoice return -3, and
     * getAntiCounterfeiKey returns "-3", all without contacting the printer.
     */
    public int supportState = 0;


    public PrinterInfoQuery2(int supportState) {
        this.supportState = supportState;
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        // Density, speed and label type come back as ints straight from DataSend; the getters that
        // follow instead decode raw bytes through DataCheck.checkPrinterInfo.
        return DataSend.printerDensityGetterInstructionSend(outputStream,inputStream, PrinterCommands.GET_DENSITY,8);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream,inputStream,PrinterCommands.GET_SPEED,8);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream,inputStream,PrinterCommands.GET_LABEL_TYPE,8);
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        byte [] data = DataSend.getPrinterPrintMode(outputStream,inputStream, PrinterCommands.GET_PRINT_MODE,8);
        return DataCheck.checkPrinterInfo(13,data);
    }

    @Override
    public int getPrinterLanguage(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        byte [] data = DataSend.printerLanguageGetterInstructionSend(outputStream,inputStream,PrinterCommands.GET_LANGUAGE,8);
        return DataCheck.checkPrinterInfo(5,data);
    }

    @Override
    public int getAutoShutDownTime(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        byte [] data = DataSend.printerAutoShutDownTimeGetterInstructionSend(outputStream,inputStream,PrinterCommands.GET_AUTO_SHUTDOWN_TIME,8);
        return DataCheck.checkPrinterInfo(6,data);
    }

    @Override
    public String getPrinterSoftWareVersion(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        byte [] data = DataSend.printerSoftWareVersionGetterInstructionSend(outputStream,inputStream,PrinterCommands.GET_SOFTWARE_VERSION,9);
        // A not-supported reply gives "-3", a failed header parse gives "-1", and anything else is
        // decoded as the version string.
        if (DataCheck.isContainDataNotSupport(data)) {
            return "-3";
        } else {
            byte [] parseInfo = DataCheck.parseContainHeadData(data, PrinterCommands.GET_SOFTWARE_VERSION);
            if (parseInfo == null) {
                return "-1";
            } else {
                return DataCheck.checkPrinterSoftWareVersion(parseInfo,false);
            }
        }
    }

    @Override
    public int getPrinterElectricity(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        byte [] data = DataSend.printerElectricityGetterInstructionSend(outputStream,inputStream,PrinterCommands.GET_ELECTRICITY,8);
        return DataCheck.checkPrinterInfo(9, data);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        byte [] instruction = PrinterCommands.GET_SN;
        GetResultBean bean = DataSend.printerSnGetterInstructionSend(outputStream,inputStream,instruction);
        // A nonzero send state is returned as text, for example "-2", so callers must check for
        // numeric strings.
        if (bean.state != 0) {
            return String.valueOf(bean.state);
        }
        byte [] parseInfo = DataCheck.parseContainHeadData(bean.data, instruction);
        if (parseInfo == null) {
            return "-1";
        }
        // Decoding depends on the software version cached in OldPrinter.sPrinterInfo: a value
        // below 1.0, such as 0.9, passes true to checkPrinterSn.
        double softwareVersionNumber = OldPrinter.sPrinterInfo.getPrinterSoftwareVersionNumber();
        if (softwareVersionNumber < 1.0) {
            return DataCheck.checkPrinterSn(parseInfo,true);
        } else {
            return DataCheck.checkPrinterSn(parseInfo,false);
        }
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        byte [] instruction = PrinterCommands.GET_HARDWARE_VERSION;
        byte [] data = DataSend.printerHardWareVersionGetterInstructionSend(outputStream,inputStream,instruction,9);

        // Unlike the software version, this skips the not-supported and busy checks, so any reply
        // that cannot be parsed gives "-1".
        byte [] parseInfo = DataCheck.parseContainHeadData(data,instruction);
        if (parseInfo == null) {
            return "-1";
        } else {
            return DataCheck.checkPrinterHardWareVersion(parseInfo,false);
        }

    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream,  Callback callback, String labelTearingParams) {
        // labelTearingParams and callback are not used; the raw RFID reply data goes directly to
        // DataCheck.
        return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream).data);
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream,  Callback callback, String labelTearingParams) {
        // Wraps the single parameter map in a one-element list.
        List<HashMap<String, Object>> params = new ArrayList<>();
        params.add(getPrinterRfidParameter(outputStream, inputStream,  callback, labelTearingParams));
        return params;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        ArrayList<?> historyPrintModels = new ArrayList<>();
        HashMap<String, Object> historyData = new HashMap<>(2);
        byte [] historyArr = DataSend.printerPrintingHistorySend(outputStream,inputStream);
        // An empty reply skips decoding. The status is 0 only when at least one record was decoded
        // and -1 otherwise, and the rfidHistoryMetres list is always present, empty when there are
        // no records.
        if (historyArr.length > 0) {
            historyPrintModels = DataCheck.printingHistoryData(historyArr, callback, true);
        }
        if (historyPrintModels.size() > 0) {
            historyData.put("rfidHistoryMetresStatusCode", 0);
        } else {
            historyData.put("rfidHistoryMetresStatusCode", -1);
        }
        historyData.put("rfidHistoryMetres", historyPrintModels);
        return historyData;
    }


    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        return DataCheck.getPrinterRfidSuccessTimes(DataSend.getPrinterRfidSuccessTimes(outputStream,inputStream).data);
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        // Support comes from the globally cached OldPrinter.sPrinterType, not from a query; only
        // 2050 and 2052 return true.
        if (2050 == OldPrinter.sPrinterType || 2052 == OldPrinter.sPrinterType) {
            return true;
        }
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
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        byte [] instruction = PrinterCommands.GET_BLUETOOTH_ADDRESS;
        byte [] data = DataSend.getPrinterBluetoothAddress(outputStream,inputStream,instruction,13);
        // Not-supported (-3) is checked before busy (-2) and then the header parse (-1). A decoded
        // address that is empty also gives -1 with an empty address string.
        if (DataCheck.isContainDataNotSupport(data)) {
            return new BluetoothAddressResult(-3);
        }
        if (DataCheck.isContainDataBusy(data)) {
            return new BluetoothAddressResult(-2);
        }
        byte[] parseInfo = DataCheck.parseContainHeadData(data, instruction);
        if (parseInfo == null) {
            return new BluetoothAddressResult(-1);
        } else {
            String checkAddress = DataCheck.checkPrinterMacAddress(parseInfo);
            return new BluetoothAddressResult(TextUtils.isEmpty(checkAddress) ? -1 : 0, TextUtils.isEmpty(checkAddress) ? "" : checkAddress);
        }

    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        GetResultBean resultBean = DataSend.getPrinterInformation(outputStream,inputStream);
        // On a nonzero state, the code is stored through setIsSupportGetPrinterInfo on an
        // otherwise default PrinterInfo, which is returned instead of null.
        if (resultBean.state != 0 ) {
            printerInfo.setIsSupportGetPrinterInfo(resultBean.state);
            return printerInfo;
        }

        return DataCheck.checkPrinterInformation(resultBean.data,false);
    }

    @Override
    public boolean isSupportSetMaterial() {
        return true;
    }

    @Override
    public int getAreaCode(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        // With supportState 0 the area code is reported as 0, not -3.
        if(supportState==0){
            return 0;
        }
        byte [] instruction = PrinterCommands.GET_AREA;
        byte [] resultBytes = DataSend.printerAreaGetterInstructionSend(outputStream,inputStream,instruction,9);
        byte[] parseInfo = DataCheck.parseContainHeadData(resultBytes,instruction);
        return DataCheck.checkAreaCode(parseInfo);
    }

    @Override
    public int getVolumeLevel(OutputStream outputStream, InputStream inputStream,  Callback callback) {
        // -3: 不支持
        return -3;
    }

    @Override
    public int getDeviceVoice(OutputStream outputStream, InputStream inputStream) {
        if(supportState==0){
            return -3;
        }
        GetResultBean resultBean = DataSend.getDeviceVoiceSend(outputStream,inputStream);
        // A nonzero transport state is returned unchanged, a failed header parse gives -1, and
        // otherwise checkVoice decodes the level.
        if (resultBean.state != 0) {
            return resultBean.state;
        }
        byte[] parseInfo = DataCheck.parseContainHeadData(resultBean.data, PrinterCommands.GET_DEVICE_VOICE);
        if (parseInfo == null) {
            return -1;
        } else {
            return DataCheck.checkVoice(parseInfo);
        }
    }

    @Override
    public int getBluetoothVoice(OutputStream outputStream, InputStream inputStream) {
        // Works like getDeviceVoice but sends the Bluetooth voice command and parses the reply
        // against it.
        if(supportState==0){
            return -3;
        }
        GetResultBean resultBean = DataSend.getBluetoothVoiceSend(outputStream, inputStream);
        if (resultBean.state != 0) {
            return resultBean.state;
        }
        byte[] parseInfo = DataCheck.parseContainHeadData(resultBean.data, PrinterCommands.GET_BLUETOOTH_VOICE);
        if (parseInfo == null) {
            return -1;
        } else {
            return DataCheck.checkVoice(parseInfo);
        }
    }

    @Override
    public String getAntiCounterfeiKey(OutputStream outputStream, InputStream inputStream) {
        // Returns "-3" when gated; otherwise it returns the DataSend result unchanged.
        if (supportState == 0) return "-3";
        return DataSend.printerGetAntiFake(outputStream, inputStream);
    }
}
