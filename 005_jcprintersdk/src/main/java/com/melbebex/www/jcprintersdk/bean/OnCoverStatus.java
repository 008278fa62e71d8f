/*
 * Event carrying a cover status; the constructor always overwrites the -1 default.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnCoverStatus extends OnBaseData {
    public int coverStatus = -1;

    public OnCoverStatus(int coverStatus) {
        super();
        this.coverStatus = coverStatus;
    }
}
