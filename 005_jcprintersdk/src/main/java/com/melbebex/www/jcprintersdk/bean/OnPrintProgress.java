/*
 * Event carrying pageIndex and quantityIndex plus optional rfid, wait time and ribbon usage; rfid
 * starts empty rather than null.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPrintProgress extends OnBaseData {
    public int pageIndex;
    public int quantityIndex;
    public String rfid = "";
    public int waitTime;
    public double ribbonUsed;

    public OnPrintProgress(int pageIndex, int quantityIndex) {
        this.pageIndex = pageIndex;
        this.quantityIndex = quantityIndex;
    }

    public OnPrintProgress() {
    }
}
