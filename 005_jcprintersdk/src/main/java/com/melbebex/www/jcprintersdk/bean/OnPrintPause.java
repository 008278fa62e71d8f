/*
 * Event carrying one pause flag set at construction.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPrintPause extends OnBaseData {
    // 是否打印暂停
    public boolean isPaused;

    public OnPrintPause(boolean isPaused) {
        this.isPaused = isPaused;
    }
}
