/*
 * Answers printer information queries over the caller's streams by sending commands through
 * DataSend and checking each reply with DataCheck.parseContainHeadData. A null result from that
 * check becomes "-1" or status -1. The serial-number query is gated on the software version in
 * OldPrinter.sPrinterInfo, so that field must be set before getPrinterSn is called.
 * isSupportSetMaterial reports false.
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

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机信息获取接口
 */
public class PrinterInfoAdapter extends LegacyPrinterInfoGetter {

    public PrinterInfoAdapter(int type) {
        super(type);
    }

    @Override
    public String getPrinterSn(OutputStream bos, InputStream bis, Callback callback) {
        byte[] command;
        PrinterInfo printerInfo = OldPrinter.sPrinterInfo;
        // A version of 1.9 returns "-3" without sending anything, while 2.0 or later sends
        // cmdSnQuery. A nonzero state is returned as its decimal text.
        if (printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return "-3";
        } else {
            command = PrintCommands.cmdSnQuery;

            GetResultBean getResultBean = DataSend.printerSnGetterInstructionSend(bos, bis, command);
            int state = getResultBean.state;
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
    }
    @Override
    public String getPrinterHardWareVersion(OutputStream bos, InputStream bis, Callback callback) {
        byte[] command = PrintCommands.cmdTypeL;

        byte[] result = DataSend.printerHardWareVersionGetterInstructionSend(bos, bis, command, 9);
        byte[] data = DataCheck.parseContainHeadData(result, command);

        // A null from the header check means the reply could not be used, which gives "-1".
        if (data == null) {
            return "-1";
        } else {
            return DataCheck.checkPrinterHardWareVersion(data, false);
        }
    }
    @Override
    public BluetoothAddressResult getPrinterBluetoothAddress(OutputStream bos, InputStream bis, Callback callback) {

        byte[] command = PrintCommands.cmdTypeM;
        byte[] result = DataSend.getPrinterBluetoothAddress(bos, bis, command, 13);

        // Not-supported is checked before busy, so a reply that matches both yields -3.
        if (DataCheck.isContainDataNotSupport(result)) {
            return new BluetoothAddressResult(-3);
        }

        if (DataCheck.isContainDataBusy(result)) {
            return new BluetoothAddressResult(-2);
        }

        byte[] data = DataCheck.parseContainHeadData(result, command);
        if (data == null) {
            return new BluetoothAddressResult(-1);
        } else {
            String address = DataCheck.checkPrinterMacAddress(data);
            int statusCode;

            // A null or empty address gives status -1 with an empty string, and any other address
            // gives status 0.
            statusCode = (TextUtils.isEmpty(address)) ? -1 : 0;
            address = (TextUtils.isEmpty(address)) ? "" : address;

            return new BluetoothAddressResult(statusCode, address);
        }
    }
    @Override
    public PrinterInfo getPrinterInformation(OutputStream bos, InputStream bis, Callback callback) {
        PrinterInfo printerInfo = new PrinterInfo();

        GetResultBean getResultBean = DataSend.getPrinterInformation(bos, bis);
        int state = getResultBean.state;
        // A nonzero state is stored on a fresh PrinterInfo. On 0, the parsed reply replaces that
        // object.
        if (state != 0) {
            printerInfo.setIsSupportGetPrinterInfo(state);

            return printerInfo;
        } else {
            printerInfo = DataCheck.checkPrinterInformation(getResultBean.data, false);

            return printerInfo;
        }
    }
    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

}
