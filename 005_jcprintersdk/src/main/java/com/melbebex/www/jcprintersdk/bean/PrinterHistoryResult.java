/*
 * Result object holding a list of printer history entries, each an identifier with a limit count
 * and a used count; the list starts empty.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机历史记录
 */
public class PrinterHistoryResult extends BaseResult {
    public List<PrinterHistory> result = new ArrayList<>();

    public PrinterHistoryResult() {

    }

    public PrinterHistoryResult(int code) {
        super(code);
    }

    /**
     * One entry: uuid with its limitNumber and usedNumber, all set in the constructor.
     */
    public static class PrinterHistory {
        public String uuid;
        public int limitNumber;
        public int usedNumber;

        public PrinterHistory(String uuid, int limitNumber, int usedNumber) {
            this.uuid = uuid;
            this.limitNumber = limitNumber;
            this.usedNumber = usedNumber;
        }

        @Override
        public String toString() {
            return "PrinterHistory{" +
                    "uuid='" + uuid + '\'' +
                    ", limitNumber=" + limitNumber +
                    ", usedNumber=" + usedNumber +
                    '}';
        }
    }


    /**
     * Printing result relies on the list's own toString, which calls PrinterHistory.toString for
     * each entry.
     */
    @Override
    public String toString() {
        return "PrinterHistoryResult{" +
                "result=" + result +
                ", code=" + code +
                '}';
    }
}
