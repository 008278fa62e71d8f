/*
 * Answers printer queries for models that support the full query set. Density, speed, label type,
 * printing history and device information are always sent to the printer, and only the RFID
 * parameters depend on JCPrinter.printerInfo.isSupportRfid. Methods not overridden here come from
 * PrinterInfoQuery. History and information replies are screened for the cmdSettingThirtyTwo and
 * cmdTypeZero markers, which map to -2 and -3, before DataCheck decodes them.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrintingHistoryData;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FullFeaturePrinterInfoGetter extends PrinterInfoQuery {

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8, callback,false);

    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeB, 8, callback,false);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, callback,false);
    }

    @Override
    public int getPrinterNetworkState(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // No network query is sent; -3 comes back without any I/O.
        return -3;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        //是否支持读取打印机内部历史记录
        return true;
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        //是否支持读取打印机内部RFID最近一次信息
        return true;
    }

    @Override
    public boolean isPrinterSupportrWriteRfid() {
        //打印机是否支持写RFID
        return JCPrinter.printerInfo.isPrinterSupportWriteRfid();
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        HashMap<String, Object> result = new HashMap<>(2);
        byte[] writeBuf = DataSend.printerPrintingHistorySend(outputStream,inputStream,callback,false);
        // cmdSettingThirtyTwo is tested before cmdTypeZero here, the reverse of
        // getPrinterInformation. A reply containing both markers gives -2 here but -3 there.
        if (DataCheck.isContainData(writeBuf,PrintCommands.cmdSettingThirtyTwo)){
            result.put("rfidHistoryMetres",new ArrayList<>());
            result.put("rfidHistoryMetresStatusCode",-2);
            return result;
        }
        if (DataCheck.isContainData(writeBuf,PrintCommands.cmdTypeZero)){
            result.put("rfidHistoryMetres",new ArrayList<>());
            result.put("rfidHistoryMetresStatusCode", -3);
            return result;
        }
        List<PrintingHistoryData> hashMaps;
        // Any non-empty reply gets status 0, even if decoding produces no records. The D11 getter
        // instead requires at least one record.
        if (writeBuf.length > 0) {
            hashMaps = DataCheck.printingHistoryData(writeBuf,callback,false);
            result.put("rfidHistoryMetresStatusCode",0);
        } else {
            hashMaps = new ArrayList<>();
            result.put("rfidHistoryMetresStatusCode",-1);
        }
        result.put("rfidHistoryMetres",hashMaps);
        return result;
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // A fresh PrinterInfo is built for the two marker cases, so the shared
        // JCPrinter.printerInfo is not changed on those paths. The decoded case returns whatever
        // checkPrinterInformation builds.
        PrinterInfo printerInfo = new PrinterInfo();
        byte[] data = DataSend.getPrinterInformation(outputStream,inputStream,callback,false);
        if (DataCheck.isContainData(data,PrintCommands.cmdTypeZero)){
            printerInfo.setIsSupportGetPrinterInfo(-3);
            return printerInfo;
        }else if (DataCheck.isContainData(data,PrintCommands.cmdSettingThirtyTwo)){
            printerInfo.setIsSupportGetPrinterInfo(-2);
            return printerInfo;
        }else {
            return DataCheck.checkPrinterInformation(data,false);
        }
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // Gated on the shared printerInfo rather than on the version argument. An unsupported
        // printer gets the same placeholder map as the D11 getter, with empty strings and -3
        // values.
        if (JCPrinter.printerInfo.isSupportRfid()){
            return DataCheck.checkPrinterRfidParameter(DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream, callback,false));
        }else {
            HashMap<String, Object> result = new HashMap<>(7);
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

}
