/*
 * Reads printer information for an older protocol, adding a second RFID query to the inherited one
 * and answering print mode without asking the printer.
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

/**
 * 打印机信息的获取
 */
public class LegacyInfoGetter extends LegacyPrinterInfoFetcher {

    
    public LegacyInfoGetter(int version) {
        super(version);
    }

    /**
     * The returned list always holds two maps in this order: the inherited RFID reading, then the
     * second RFID reading parsed by DataCheck.
     */
    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream outputStream, InputStream inputStream, Callback callback, String uid) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        list.add(getPrinterRfidParameter(outputStream, inputStream, callback, uid));
        HashMap<String, Object> similarMap = DataCheck.checkPrinterRfidParameter2(DataSend.printerRFID2InfoGetterInstructionSend(outputStream, inputStream, callback, false));
        if (similarMap.containsKey("RfidDefaultState")) {
            int rfidDefaultState = (int) similarMap.get("RfidDefaultState");
            // When RfidDefaultState is 0 both metre values are scaled by ten, e.g. 25 becomes 250;
            // these map values must be Integers or the casts throw ClassCastException.
            if (rfidDefaultState == 0) {
                if (similarMap.containsKey("RfidAllPaperMetres")) {
                    similarMap.put("RfidAllPaperMetres", 10 * (int) similarMap.get("RfidAllPaperMetres"));
                }
                if (similarMap.containsKey("RfidUsedPaperMetres")) {
                    similarMap.put("RfidUsedPaperMetres", 10 * (int) similarMap.get("RfidUsedPaperMetres"));
                }
            }
        }
        list.add(similarMap);
        return list;
    }

    @Override
    public int getLabelType(OutputStream outputStream, InputStream inputStream, Callback callback) {
        // Sends command cmdTypeC with 8 and returns DataSend's result as the label type.
        return DataSend.printerLabelGetterInstructionSend(outputStream, inputStream, PrintCommands.cmdTypeC, 8, callback, false);
    }


    /**
     * Always 2, the only mode that LabelPrinterInfoSetter and PrinterInfoSetterV4 accept in
     * setPrintMode; no command is sent.
     */
    @Override
    public int getPrintMode(OutputStream outputStream, InputStream inputStream, Callback callback) {
        return 2;
    }
}
