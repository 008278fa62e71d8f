/*
 * Answers printer queries for models that support printing history and RFID success data. Each
 * query sends one command over the given streams through DataSend and decodes the reply with
 * DataCheck. Speed, density and label type come back as plain ints, printer information as a
 * PrinterInfo, and RFID parameters and history as maps; the remaining queries come from
 * PrinterInfoGetterImpl.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.GetResultBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.RfidDataUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RfidSupportedPrinter extends PrinterInfoGetterImpl {

    public RfidSupportedPrinter(int supportRfid) {
        super(supportRfid);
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
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Returns the int that DataSend decodes from the reply; the callback is not used.
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeB, 8);
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8);
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();
        GetResultBean getResultBean = DataSend.getPrinterInformation(outputStream, inputStream);
        // A failed exchange returns an otherwise empty PrinterInfo carrying the nonzero state
        // rather than throwing.
        if (getResultBean.state != 0) {
            printerInfo.setIsSupportGetPrinterInfo(getResultBean.state);
            return printerInfo;
        }
        return DataCheck.checkPrinterInformation(getResultBean.data, false);
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream,
                                                           Callback callback, String MacAddress) {
        // Reads the shared OldPrinter.sPrinterInfo, which must already be filled; a model without
        // RFID gets the default map and no command is sent. MacAddress is not used.
        if (!OldPrinter.sPrinterInfo.isSupportRfid()){
            return RfidDataUtil.getDefaultRfidParam(false);
        }
        GetResultBean getResultBean = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream);
        return DataCheck.checkPrinterRfidParameter(getResultBean.data);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // The map always holds the status code and the list; the list stays empty unless the reply
        // is parsed.
        ArrayList<HashMap<String, Object>> historyList = new ArrayList<>();
        HashMap<String, Object> resultMap = new HashMap<>(2);

        byte[] data = DataSend.printerPrintingHistorySend(outputStream, inputStream);
        // Busy is checked before not-supported, so a reply matching both gives -2.
        if (DataCheck.isContainDataBusy(data)) {
            resultMap.put("rfidHistoryMetresStatusCode", -2);
            resultMap.put("rfidHistoryMetres", historyList);
            return resultMap;
        }

        if (DataCheck.isContainDataNotSupport(data)) {
            resultMap.put("rfidHistoryMetresStatusCode", -3);
            resultMap.put("rfidHistoryMetres", historyList);
            return resultMap;
        }

        // An empty reply gives -1; otherwise DataCheck decodes the entries and the status is 0.
        if (data.length > 0) {
            historyList = DataCheck.printingHistoryData(data, callback, false);
            resultMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            resultMap.put("rfidHistoryMetresStatusCode", -1);
        }
        resultMap.put("rfidHistoryMetres", historyList);
        return resultMap;
    }
}
