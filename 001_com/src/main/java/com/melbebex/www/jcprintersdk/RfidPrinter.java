/*
 * Printer model that answers RFID parameter queries with two entries and reports a fixed print
 * mode, with label type read through the type-C command.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RfidPrinter extends ModelPrinterInfoGetter {

    public RfidPrinter(int i) {
        super(i);
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String printerType) {
        List<HashMap<String, Object>> printerRfidParameters = new ArrayList<>();
        printerRfidParameters.add(getPrinterRfidParameter(outputStream,inputStream,callback,printerType));
        byte[] result = DataSend.printerRFID2InfoGetterInstructionSend(outputStream, inputStream, callback,false);
        printerRfidParameters.add(DataCheck.checkPrinterRfidParameter2(result));
        return printerRfidParameters;
    }

    @Override
    public int getLabelType(OutputStream os, InputStream is, Callback listener) {
        // Queries the label type.
        return DataSend.printerLabelGetterInstructionSend(os, is, PrintCommands.cmdTypeC, 8, listener, false);
    }

    /**
     * Fixed at 2 without contacting the printer; the streams and callback are not used.
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return 2;
    }

}
