/*
 * Carries the result of an RFID consumable query. It holds the status code from BaseResult plus a
 * list of RfidParameter records. Each record has identifiers, total and used length, RFID
 * capacity, type and a readability state.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.util.ArrayList;
import java.util.List;

public class RfidParameterResult extends BaseResult {
    /**
     * Starts as an empty list, not null, so callers can loop over it even when the code-only
     * constructor is used and nothing is added.
     */
    public List<RfidParameter> data = new ArrayList<>();

    public RfidParameterResult() {

    }

    public RfidParameterResult(int code) {
        super(code);
    }

    /**
     * 耗材rfid
     */
    public static class RfidParameter {
        // 唯一标识符
        public String uuid;
        // 耗材条码
        public String barCode;
        // 耗材序列号
        public String serialNumber;
        // 耗材总长度
        public int allPaperMetres;
        // 耗材已使用长度
        public int usedPaperMetres;
        // rfid容量
        public int rfidCapacity;
        // 耗材类型 0 未知耗材 1 纸张类型 2 碳带类型
        public int type;
        //耗材是否可读
        public int state;

        @Override
        public String toString() {
            // Every field appears in the text, with string fields quoted; a null string shows as
            // 'null' inside the quotes.
            return "RfidParameter{" +
                    "uuid='" + uuid + '\'' +
                    ", barCode='" + barCode + '\'' +
                    ", serialNumber='" + serialNumber + '\'' +
                    ", allPaperMetres=" + allPaperMetres +
                    ", usedPaperMetres=" + usedPaperMetres +
                    ", rfidCapacity=" + rfidCapacity +
                    ", type=" + type +
                    ", state=" + state +
                    '}';
        }
    }
}
