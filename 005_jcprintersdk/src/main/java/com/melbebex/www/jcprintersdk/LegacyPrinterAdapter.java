/*
 * Answers printer queries for one type by sending fixed commands through DataSend over the
 * caller's streams and parsing the replies with DataCheck. Failures come back as values rather
 * than exceptions: negative status codes in strings, fields or map entries. Only
 * getPrintingHistory passes the callback on, and the other methods ignore it.
 * getPrinterRfidSuccessTimes switches the EnabledFlag singleton off for the duration of its
 * exchange.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.GetResultBean;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 打印机信息获取接口
 */
public class LegacyPrinterAdapter extends RfidSupportedPrinter {

    public LegacyPrinterAdapter(int type) {
        super(type);
    }

    @Override
    public int getPrinterDensity(OutputStream bos, InputStream bis, Callback callback) {
        byte[] code = PrintCommands.cmdDensityQuery;
        return DataSend.printerDensityGetterInstructionSend(bos, bis, code, 8);
    }

    @Override
    public int getPrinterSpeed(OutputStream bos, InputStream bis, Callback callback) {
            byte[] command = PrintCommands.cmdTypeB;
            return DataSend.printerSpeedGetterInstructionSend(bos, bis, command, 8);
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public int getLabelType(OutputStream bos, InputStream bis, Callback callback) {
        byte[] code = PrintCommands.cmdTypeC;
        return DataSend.printerLabelGetterInstructionSend(bos, bis, code, 8);
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream bos, InputStream bis, Callback callback) {
        // Stays an empty list in every result except a successful parse, so the map always holds a
        // list under rfidHistoryMetres.
        ArrayList printerRfidParameterList = new ArrayList<>();

        HashMap<String, Object> hashMap = new HashMap<>(2);

        byte[] result = DataSend.printerPrintingHistorySend(bos, bis);

        // Busy is checked before not-supported, so a reply that matches both yields -2. The codes
        // are -2 for busy, -3 for not supported, 0 for parsed data and -1 for an empty reply.
        if (DataCheck.isContainDataBusy(result)) {
            hashMap.put("rfidHistoryMetresStatusCode", -2);
            hashMap.put("rfidHistoryMetres", printerRfidParameterList);

            return hashMap;
        }

        if (DataCheck.isContainDataNotSupport(result)) {
            hashMap.put("rfidHistoryMetresStatusCode", -3);
            hashMap.put("rfidHistoryMetres", printerRfidParameterList);

            return hashMap;
        }

        // An empty reply gives status -1 together with the empty list.
        if (result.length > 0) {
            printerRfidParameterList = DataCheck.printingHistoryData(result, callback, false);
            hashMap.put("rfidHistoryMetresStatusCode", 0);
        } else {
            hashMap.put("rfidHistoryMetresStatusCode", -1);
        }
        hashMap.put("rfidHistoryMetres", printerRfidParameterList);

        return hashMap;
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream bos, InputStream bis, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();

        GetResultBean getResultBean = DataSend.getPrinterInformation(bos, bis);

        // A nonzero send state is stored on a fresh PrinterInfo and the reply is not parsed. On 0,
        // the parsed object replaces that fresh one.
        int state = getResultBean.state;
        if (state != 0) {
            printerInfo.setIsSupportGetPrinterInfo(state);

            return printerInfo;
        } else {
            printerInfo = DataCheck.checkPrinterInformation(getResultBean.data, false);

            return printerInfo;
        }
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream bos, InputStream bis, Callback callback, String state) {
        // The send state is not checked here, and data goes straight to the parser.
        GetResultBean getResultBean = DataSend.printerRFIDInfoGetterInstructionSend(bos, bis);

        return DataCheck.checkPrinterRfidParameter(getResultBean.data);
    }

    @Override
    public String getPrinterSn(OutputStream bos, InputStream bis, Callback callback) {
        byte[] command = PrintCommands.cmdSnQuery;

        GetResultBean getResultBean = DataSend.printerSnGetterInstructionSend(bos, bis, command);
        int state = getResultBean.state;
        // A nonzero state is returned as its decimal text, and "-1" means the reply did not yield
        // header-checked data.
        if (state != 0) {
            return String.valueOf(state);
        } else {
            byte[] data = DataCheck.parseContainHeadData(getResultBean.data, command);

            if (data == null) {
                return "-1";
            } else {
                return DataCheck.checkPrinterSn(data, false);
            }
        }
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream bos, InputStream bis, Callback callback) {
        // The flag is false during the exchange and is set to true afterwards, whatever its
        // earlier value was.
        EnabledFlag.getInstance().setEnabled(false);

        GetResultBean getResultBean = DataSend.getPrinterRfidSuccessTimes(bos, bis);

        EnabledFlag.getInstance().setEnabled(true);

        return DataCheck.getPrinterRfidSuccessTimes(getResultBean.data);
    }
}
