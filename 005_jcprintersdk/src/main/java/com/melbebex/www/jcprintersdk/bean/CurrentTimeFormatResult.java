/*
 * Pairs a status code with a time format number, which both constructors leave at zero.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 当前时间格式
 */
public class CurrentTimeFormatResult extends BaseResult {

    public int timeFormat;

    public CurrentTimeFormatResult() {
    }

    public CurrentTimeFormatResult(int code) {
        super(code);
    }
}
