/*
 * Result object carrying log text, which starts empty rather than null.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印机log
 */
public class PrinterLogResult extends BaseResult {

    public String log = "";

    public PrinterLogResult() {
    }

    public PrinterLogResult(int code) {
        super(code);
    }

}
