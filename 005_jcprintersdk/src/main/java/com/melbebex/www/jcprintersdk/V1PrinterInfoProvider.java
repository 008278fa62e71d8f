/*
 * Extends OldPrinterInfoReader for a model that reports two RFID parameter sets. It reads the
 * label type with cmdTypeC and answers print mode 2 without a query.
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

public class V1PrinterInfoProvider extends OldPrinterInfoReader {
    public V1PrinterInfoProvider(int printerType) {
        super(printerType);
    }

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String version) {
        // The list holds the first set, from the inherited getPrinterRfidParameter, then the
        // second, from a separate RFID2 query, in that order, so callers can rely on indexes 0 and
        // 1.
        ArrayList arrayList = new ArrayList();
        arrayList.add(getPrinterRfidParameter(outputStream, inputStream, callback, version));
        arrayList.add(DataCheck.checkPrinterRfidParameter2(DataSend.printerRFID2InfoGetterInstructionSend(outputStream, inputStream).data));
        return arrayList;
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8);
    }

    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return 2;
    }
}
