/*
 * Mutable holder pairing an identifier string with two counters, a limit and a used count, read
 * and written through getters and setters and rendered as text by toString.
 */
package com.melbebex.www.jcprintersdk.bean;

import org.jetbrains.annotations.NotNull;

public class PrintingHistoryData{

    private String uuid;

    private int limitNumber;

    private int alreadyUsedNumber;

    public String getUuId() {
        return uuid;
    }

    public void setUuId(String uuId) {
        this.uuid = uuId;
    }

    public int getLimitNumber() {
        return limitNumber;
    }

    /**
     * Stored as given; nothing here checks it against alreadyUsedNumber or rejects negatives.
     */
    public void setLimitNumber(int limitNumber) {
        this.limitNumber = limitNumber;
    }

    public int getAlreadyUsedNumber() {
        return alreadyUsedNumber;
    }

    public void setAlreadyUsedNumber(int alreadyUsedNumber) {
        this.alreadyUsedNumber = alreadyUsedNumber;
    }

    @NotNull
    @Override
    public String toString() {
        // A null uuid prints as uuid='null' through string concatenation, so the result is never
        // null.
        return "PrintingHistoryData{" +
                "uuid='" + uuid + '\'' +
                ", limitNumber=" + limitNumber +
                ", alreadyUsedNumberl=" + alreadyUsedNumber +
                '}';
    }
}
