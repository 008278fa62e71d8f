/*
 * Reads RFID parameters and the printer language for one model and reports a fixed print mode.
 * getPrinterRfidParameters returns two maps: the one from the inherited getPrinterRfidParameter,
 * then one decoded from a separate RFID query.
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

public class RfidInfoGetter extends RfidPrinterInfoGetter {

    @Override
    public List<HashMap<String, Object>> getPrinterRfidParameters(OutputStream os, InputStream is,
                                                                  Callback callback,
                                                                  String mac) {
        List<HashMap<String, Object>> hashMaps = new ArrayList<>();
        hashMaps.add(getPrinterRfidParameter(os, is, callback, mac));
        HashMap<String, Object> map = DataCheck.checkPrinterRfidParameter2(DataSend.printerRFID2InfoGetterInstructionSend(os, is, callback, false));
        // When RfidDefaultState is 0, the two metre counts are multiplied by 10, e.g. 12 becomes
        // 120; with any other state, or a missing state key, they are left as decoded.
        if (map.containsKey("RfidDefaultState") && (Integer) map.get("RfidDefaultState") == 0) {
            if (map.containsKey("RfidAllPaperMetres")) {
                map.put("RfidAllPaperMetres", (int) map.get("RfidAllPaperMetres") * 10);
            }
            if (map.containsKey("RfidUsedPaperMetres")) {
                map.put("RfidUsedPaperMetres", (int) map.get("RfidUsedPaperMetres") * 10);
            }
        }
        hashMaps.add(map);
        return hashMaps;
    }

    @Override
    public int getPrintMode(OutputStream os, InputStream is, Callback callback) {
        // Returns 2 without querying the device.
        return 2;
    }

    @Override
    public int getPrinterLanguage(OutputStream os, InputStream is, Callback callback) {
        // Sends the language query using PrintCommands.cmdTypeF and the value 8, then
        // DataCheck.checkPrinterInfo decodes the reply with 5.
        return DataCheck.checkPrinterInfo(5, DataSend.printerLanguageGetterInstructionSend(os, is, PrintCommands.cmdTypeF, 8, callback, false));
    }
}
