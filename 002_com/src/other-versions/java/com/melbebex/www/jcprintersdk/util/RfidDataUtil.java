/*
 * Builds the default map of seven RFID fields: empty strings for the three text fields, and for
 * the four numeric fields -1 when isRfid is true and -3 otherwise.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.HashMap;

public class RfidDataUtil {

    public static HashMap<String, Object> getDefaultRfidParam(boolean isRfid) {
        HashMap<String, Object> rh = new HashMap<>(7);
        rh.put("RfidUuid", "");
        rh.put("RfidBarCode", "");
        rh.put("RfidBatchSerialNumber", "");
        rh.put("RfidAllPaperMetres", isRfid ? -1 : -3);
        rh.put("RfidUsedPaperMetres", isRfid ? -1 : -3);
        rh.put("RfidConsumablesType", isRfid ? -1 : -3);
        rh.put("RfidDefaultState", isRfid ? -1 : -3);
        return rh;
    }
}
