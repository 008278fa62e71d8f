/*
 * Reads the serial number, hardware version, Bluetooth address and general information from a
 * printer over the given streams. Each query sends a tagged instruction through DataSend, with
 * false as its final flag. The reply is then checked for the cmdTypeZero and cmdSettingThirtyTwo
 * markers, the tag header is stripped, and a DataCheck parser decodes the rest. Failures come back
 * as the codes -3, -2 or -1, and setting material always reports false.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class LegacyPrinterInfoGetter extends PrinterInfoGetterImpl {

    @Override
    public String getPrinterSn(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        // The firmware version comes from the shared JCPrinter.printerInfo, so the answer reflects
        // whatever was last stored there; below 2.0 no instruction is sent.
        if (JCPrinter.printerInfo.getPrinterSoftwareVersionNumber() < 2.0) {
            return "-3";
        } else {
            byte[] printerSnTagByte = PrintCommands.cmdSnQuery;
            byte[] printerSnTemp = DataSend.printerSnGetterInstructionSend(mOutputStream, mInputStream, printerSnTagByte, bloothCallBack, false);
            // A reply containing cmdTypeZero returns -3 before any parsing; a reply without the
            // serial tag header returns -1.
            if (DataCheck.isContainData(printerSnTemp, PrintCommands.cmdTypeZero)) {
                return "-3";
            } else {
                byte[] printerSnTemp1 = DataCheck.parseContainHeadData(printerSnTemp, printerSnTagByte);
                if (printerSnTemp1 == null) {
                    return "-1";
                } else {
                    return DataCheck.checkPrinterSn(printerSnTemp1, false);
                }
            }
        }
    }

    @Override
    public String getPrinterHardWareVersion(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        byte[] printerHardWareVersionTagByte = PrintCommands.cmdTypeL;
        // No marker checks are made here; the only failure path is a missing cmdTypeL header,
        // which returns "-1".
        byte[] printerHardWareVersionTemp = DataSend.printerHardWareVersionGetterInstructionSend(mOutputStream, mInputStream, printerHardWareVersionTagByte, 9, bloothCallBack, false);
        byte[] printerHardWareVersionTemp1 = DataCheck.parseContainHeadData(printerHardWareVersionTemp, printerHardWareVersionTagByte);
        if (printerHardWareVersionTemp1 == null) {
            return "-1";
        } else {
            return DataCheck.checkPrinterHardWareVersion(printerHardWareVersionTemp1,false);
        }
    }

    @Override
    public String getPrinterBluetoothAddress(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        //获取到打印机的Mac地址
        byte[] bluetoothAddressTag = PrintCommands.cmdTypeM;
        byte[] btAddressTemp = DataSend.getPrinterBluetoothAddress(mOutputStream, mInputStream, bluetoothAddressTag, 13, bloothCallBack, false);
        // The checks run in order: cmdTypeZero gives -3, then cmdSettingThirtyTwo gives -2, then a
        // missing cmdTypeM header gives -1.
        if (DataCheck.isContainData(btAddressTemp, PrintCommands.cmdTypeZero)) {
            return "-3";
        } else if (DataCheck.isContainData(btAddressTemp, PrintCommands.cmdSettingThirtyTwo)) {
            return "-2";
        } else {
            byte[] btAddressTemp1 = DataCheck.parseContainHeadData(btAddressTemp, bluetoothAddressTag);
            if (btAddressTemp1 == null) {
                return "-1";
            } else {
                return DataCheck.checkPrinterMacAddress(btAddressTemp1);
            }

        }

    }

    @Override
    public PrinterInfo getPrinterInformation(OutputStream mOutputStream, InputStream mInputStream, Callback bloothCallBack) {
        PrinterInfo printerInformationTemp = new PrinterInfo();
        byte[] m = DataSend.getPrinterInformation(mOutputStream, mInputStream, bloothCallBack, false);
        // Either marker returns a new PrinterInfo that carries only the support code -3 or -2.
        // Otherwise DataCheck builds the result from the whole reply, with no header stripping.
        if (DataCheck.isContainData(m, PrintCommands.cmdTypeZero)) {
            printerInformationTemp.setIsSupportGetPrinterInfo(-3);
            return printerInformationTemp;
        } else if (DataCheck.isContainData(m, PrintCommands.cmdSettingThirtyTwo)){
            printerInformationTemp.setIsSupportGetPrinterInfo(-2);
            return printerInformationTemp;
        }else {
            return DataCheck.checkPrinterInformation(m,false);
        }
    }


    @Override
    public boolean isSupportSetMaterial() {
        return false;
    }

}
