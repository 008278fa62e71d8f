/*
 * Holds the result of an RFID boot-count query: the total and successful boot counts alongside the
 * inherited status code.
 */
package com.melbebex.www.jcprintersdk.bean;

public class RfidSuccessResult extends BaseResult {
    // 总共开机次数
    public int totalNumber;
    // 成功开机次数
    public int successNumber;

    public RfidSuccessResult() {

    }

    public RfidSuccessResult(int i) {
        super(i);
    }

    @Override
    public String toString() {
        // Puts the inherited code next to the counts.
        return "RfidSuccessResult{" +
                "totalNumber=" + totalNumber +
                ", successNumber=" + successNumber +
                ", code=" + code +
                '}';
    }
}
