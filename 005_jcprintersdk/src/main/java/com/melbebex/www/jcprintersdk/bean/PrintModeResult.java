/*
 * Result object carrying a mode value alongside BaseResult's status code.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrintModeResult extends BaseResult {

    public int mode;

    public PrintModeResult() {
    }

    public PrintModeResult(int code) {
        super(code);
    }
}
