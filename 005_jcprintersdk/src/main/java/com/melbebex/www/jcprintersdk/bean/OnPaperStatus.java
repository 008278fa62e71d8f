/*
 * Event carrying one paper status value set at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPaperStatus extends OnBaseData {
    public int paperStatus;

    public OnPaperStatus(int paperStatus) {
        this.paperStatus = paperStatus;
    }
}
