/*
 * Answers RFID, device-info, history, density, speed, label-type and serial queries. Each one
 * sends a request through DataSend over the given streams and parses the reply with DataCheck.
 * Each method makes a single request and reply, and only the history parser receives the Callback
 * argument. Both capability checks report true, so callers will use the RFID success-count and
 * history queries.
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

public class OldPrinterAdapter extends RfidSupportedPrinter{

    public OldPrinterAdapter(int mode) {
        super(mode);
    }

    @Override
    public boolean isSupportGetPrinterSuccessRfid() {
        return true;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidParameter(OutputStream outputStream, InputStream inputStream, Callback callback, String macAddress) {
        HashMap<String, Object> map;
        // RFID support is read from the static OldPrinter.sPrinterInfo, so it reflects whatever
        // info was stored there last. Without support, default parameters built with false are
        // returned and the printer is not queried.
        if (!OldPrinter.sPrinterInfo.isSupportRfid()) {
            map = RfidDataUtil.getDefaultRfidParam(false);
        } else {
            GetResultBean resultBean = DataSend.printerRFIDInfoGetterInstructionSend(outputStream, inputStream);
            map = DataCheck.checkPrinterRfidParameter(resultBean.data);
        }
        return map;
    }

    @Override
    public HashMap<String, Object> getPrinterRfidSuccessTimes(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // EnabledFlag is switched off for the span of the success-count query and switched back on
        // once the query returns.
        EnabledFlag.getInstance().setEnabled(false);
        GetResultBean resultBean = DataSend.getPrinterRfidSuccessTimes(outputStream, inputStream);
        EnabledFlag.getInstance().setEnabled(true);
        return DataCheck.getPrinterRfidSuccessTimes(resultBean.data);
    }

    @Override
    public boolean isSupportGetPrinterHistory() {
        return true;
    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback callback) {
        GetResultBean resultBean;
        PrinterInfo mPrinterInfo = new PrinterInfo();
        resultBean = DataSend.getPrinterInformation(outputStream, inputStream);
        // A non-zero state means the request failed, and the returned info carries only that
        // state; state 0 is parsed into a full PrinterInfo.
        if (resultBean.state != 0) {
            mPrinterInfo.setIsSupportGetPrinterInfo(resultBean.state);
        } else {
            mPrinterInfo = DataCheck.checkPrinterInformation(resultBean.data, false);
        }
        return mPrinterInfo;
    }

    @Override
    public HashMap<String, Object> getPrintingHistory(OutputStream outputStream, InputStream inputStream, Callback callback) {
        ArrayList metresList = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>(2);
        byte[] bytes = DataSend.printerPrintingHistorySend(outputStream, inputStream);
        // Both keys are always filled, with an empty list except on success. The busy and
        // unsupported checks run before the length test, so such replies are never parsed as
        // history.
        if (DataCheck.isContainDataBusy(bytes)) {
            //打印机忙碌状态
            map.put("rfidHistoryMetresStatusCode", -2);
            map.put("rfidHistoryMetres", metresList);
        } else if (DataCheck.isContainDataNotSupport(bytes)) {
            //打印机不支持该指令
            map.put("rfidHistoryMetresStatusCode", -3);
            map.put("rfidHistoryMetres", metresList);
        } else if (bytes.length > 0) {
            //对返回的数据进行校验
            metresList = DataCheck.printingHistoryData(bytes, callback, false);
            map.put("rfidHistoryMetresStatusCode", 0);
            map.put("rfidHistoryMetres", metresList);
        } else {
            //数据为空
            map.put("rfidHistoryMetresStatusCode", -1);
            map.put("rfidHistoryMetres", metresList);
        }
        return map;
    }

    @Override
    public int getPrinterDensity(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerDensityGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdDensityQuery, 8);
    }

    @Override
    public int getPrinterSpeed(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerSpeedGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeB, 8);
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8);
    }

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // A failure state comes back as its decimal text, e.g. state 3 gives "3". When
        // parseContainHeadData returns null the result is "-1", so callers must tell these apart
        // from a real serial.
        GetResultBean resultBean = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdSnQuery);
        if (resultBean.state != 0) {
            return String.valueOf(resultBean.state);
        }
        byte[] data = DataCheck.parseContainHeadData(resultBean.data, PrintCommands.cmdSnQuery);
        if (data == null) {
            return "-1";
        }
        return DataCheck.checkPrinterSn(data, false);
    }

}
