/*
 * Event carrying an error code and a print state; PAUSE and CANCEL are the named state values, and
 * the no-argument constructor leaves both fields at 0.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPrintError extends OnBaseData {
    public int errorCode;
    public int printState;
    public static final int PAUSE = 1;
    public static final int CANCEL = 2;

    public OnPrintError(int errorCode, int printState) {
        this.errorCode = errorCode;
        this.printState = printState;
    }

    public OnPrintError() {

    }
}
