/*
 * Record of a uuid, a limit count and a count already printed. It offers only setters and
 * toString, so the values can be read back only through the text that toString builds.
 */
package com.melbebex.www.jcprintersdk.bean;

import org.jetbrains.annotations.NotNull;

public class PrintingHistoryData {
    private String uuid;
    /**
     * 限制数量
     */
    private int limitNumber;
    /**
     * 已经打印的数量
     */
    private int alreadyUsedNumber;

    /**
     * The method name is spelled setUuId; callers must use that exact capitalization.
     */
    public void setUuId(String uuid) {
        this.uuid = uuid;
    }

    public void setLimitNumber(int limitNumber) {
        this.limitNumber = limitNumber;
    }

    public void setAlreadyUsedNumber(int alreadyUsedNumber) {
        this.alreadyUsedNumber = alreadyUsedNumber;
    }

    @NotNull
    @Override
    public String toString() {
        return "PrintingHistoryData{" +
                "uuid='" + uuid + '\'' +
                ", limitNumber=" + limitNumber +
                ", alreadyUsedNumber=" + alreadyUsedNumber +
                '}';
    }

}
