/*
 * Records an identifier together with a limit count and an already-used count, each set through
 * its own setter. None of the fields has a getter, so within this class their values are read only
 * through toString. Fields that were never set print as null or 0.
 */
package com.melbebex.www.jcprintersdk.bean;

import androidx.annotation.NonNull;

public class PrintingHistoryData {
    @Override
    @NonNull
    public String toString() {
        return "PrintingHistoryData{" +
                "uuid='" + uuid + '\'' +
                ", limitNumber=" + limitNumber +
                ", alreadyUsedNumber=" + alreadyUsedNumber +
                '}';
    }

    public void setUuId(String uuids) {
        uuid = uuids;
    }

    public void setLimitNumber(int i) {
        limitNumber = i;
    }

    public void setAlreadyUsedNumber(int i) {
        alreadyUsedNumber = i;
    }

    private String uuid;
    private int limitNumber;
    private int alreadyUsedNumber;
}
