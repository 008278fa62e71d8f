/*
 * Event carrying one flag set at construction; the constructor always overwrites the false
 * initializer.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPrintResume extends OnBaseData {
    // 是否手动恢复
    public boolean isResumed = false;

    public OnPrintResume(boolean isResumed) {
        this.isResumed = isResumed;
    }
}
