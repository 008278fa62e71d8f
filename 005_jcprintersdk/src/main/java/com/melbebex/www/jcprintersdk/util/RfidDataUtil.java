/*
 * Builds a new map of RFID defaults on each call. The three text fields are empty strings, and the
 * five numeric fields are -1 when flag is true and -3 otherwise.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.HashMap;

public class RfidDataUtil {

    /**
     * 获取预定义rfid参数
     */
    public static HashMap<String, Object> getDefaultRfidParam(boolean flag) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("RfidUuid", "");
        hashMap.put("RfidBarCode", "");
        hashMap.put("RfidBatchSerialNumber", "");
        hashMap.put("RfidAllPaperMetres", flag ? -1 : -3);
        hashMap.put("RfidUsedPaperMetres", flag ? -1 : -3);
        hashMap.put("RfidConsumablesType", flag ? -1 : -3);
        hashMap.put("RfidDefaultState", flag ? -1 : -3);
        hashMap.put("RfidCapacity", flag ? -1 : -3);
        return hashMap;
    }


}
