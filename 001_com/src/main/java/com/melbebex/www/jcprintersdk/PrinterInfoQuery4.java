/*
 * Queries printer identity over the given streams. Each method sends one instruction and maps the
 * reply to a string code or a PrinterInfo. A reply containing cmdTypeZero gives "-3", as does a
 * software version below 2.0 for the serial number. cmdSettingThirtyTwo gives "-2" for the
 * Bluetooth address, and a missing expected header gives "-1"; otherwise DataCheck decodes the
 * payload. The hardware version query skips the "-3" and "-2" checks, and setting material is
 * reported as unsupported.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 获取打印机信息
 */
public class PrinterInfoQuery4 extends DefaultPrinterInfoGetter {

    @Override
    public String getPrinterSn(OutputStream outputStream, InputStream inputStream, Callback mCallback) {

        // 获取打印机SN号
        String sn = "-3";

        // A version below 2.0, such as 1.9, returns "-3" without sending anything.
        if(JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            // 不支持获取打印机SN号
            return sn;
        }
        byte[] resultBytes = DataSend.printerSnGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdSnQuery, 12, mCallback,false);

        // This check comes before header parsing, so such a reply gives "-3" even if it also
        // carries the serial number header.
        if(DataCheck.isContainData(resultBytes, PrintCommands.cmdTypeZero)) {
            // 不操作错误
            return sn;
        }

        byte[] sn_result = DataCheck.parseContainHeadData(resultBytes, PrintCommands.cmdSnQuery);
        if(sn_result == null) {
            sn = "-1";
        } else {
            sn = DataCheck.checkPrinterSn(sn_result,false);
        }

        return sn;
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        // 获取打印机硬件版本
        String hardWareVersion = null;

        byte[] result = DataSend.printerHardWareVersionGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeL, 9, mCallback,false);
        // With no unsupported checks here, any reply without the cmdTypeL header gives "-1".
        byte[] hardWareVersion_result = DataCheck.parseContainHeadData(result, PrintCommands.cmdTypeL);
        if(hardWareVersion_result == null) {
            hardWareVersion = "-1";
        } else {
            hardWareVersion = DataCheck.checkPrinterHardWareVersion(hardWareVersion_result,false);
        }

        return hardWareVersion;
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        // 获取打印机蓝牙地址
        String bluetoothAddress = null;
        byte[] result = DataSend.getPrinterBluetoothAddress(outputStream, inputStream, PrintCommands.cmdTypeM, 13, mCallback,false);
        // cmdTypeZero is tested before cmdSettingThirtyTwo, so a reply holding both returns "-3".
        if(DataCheck.isContainData(result, PrintCommands.cmdTypeZero)) {
            // 不操作错误
            return "-3";
        }

        if(DataCheck.isContainData(result, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        }

        byte[] bluetooth_result = DataCheck.parseContainHeadData(result, PrintCommands.cmdTypeM);
        if(bluetooth_result == null) {
            bluetoothAddress = "-1";
        } else {
            bluetoothAddress = DataCheck.checkPrinterMacAddress(bluetooth_result);
        }
        return bluetoothAddress;

    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream outputStream, InputStream inputStream, Callback mCallback) {
        // 获取全部打印机信息
        PrinterInfo pInfo = new PrinterInfo();
        byte[] result = DataSend.getPrinterInformation(outputStream, inputStream, mCallback,false);

        // In the unsupported cases, a freshly constructed PrinterInfo is returned with only its
        // support code set to -3 or -2. Any other reply is replaced by the object DataCheck
        // decodes.
        if(DataCheck.isContainData(result, PrintCommands.cmdTypeZero)) {
            pInfo.setIsSupportGetPrinterInfo(-3);
            return pInfo;
        }

        if(DataCheck.isContainData(result, PrintCommands.cmdSettingThirtyTwo)) {
            pInfo.setIsSupportGetPrinterInfo(-2);
            return pInfo;
        }

        pInfo = DataCheck.checkPrinterInformation(result,false);

        return pInfo;
    }

    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

}
