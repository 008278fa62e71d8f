/*
 * Event reporting a firmware upgrade's outcome as an error code and a progress value; the
 * one-argument constructor leaves progress at 0.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnFirmwareUpgrade extends OnBaseData {
    public int errorCode = NOERROR;
    public int progress;
    /**
     * Status codes for errorCode; NOERROR (0) is also the field's initial value, though both
     * constructors set it explicitly.
     */
    public static final int NOERROR = 0;
    public static final int Disconnect = 1;
    public static final int PARAM_ERROR = 2;
    public static final int LOW_POWER = 3;
    public static final int CRC_VERIFY_FAIL = 4;
    public static final int REFUSE = 5;
    public static final int COMMUNICATION_ERROR = 6;
    public static final int CANCEL = 7;
    public static final int COMPLETE = 8;
    public static final int FAIL = 9;
    public static final int BUSY = 10;
    public static final int UNSUPPORT = 10;


    public OnFirmwareUpgrade(int errorCode, int progress) {
        this.errorCode = errorCode;
        this.progress = progress;
    }

    public OnFirmwareUpgrade(int errorCode) {
        this.errorCode = errorCode;
    }

}
