/*
 * Holds eight status values, all starting at -1. Each is volatile, so a write made on one thread
 * is seen by reads on another. The constructor repeats the same -1 values the initializers already
 * set.
 */
package com.melbebex.www.jcprintersdk.bean;

/***
 * 心跳上报分状态
 */
public class HeartStatus {
    // 上盖
    public volatile int lastClosingState = -1;
    // 空闲或忙碌
    public volatile int lastFreeOrBusy = -1;
    // 电量
    public volatile int lastPowerLevel = -1;
    // 纸张
    public volatile int lastPaperState = -1;
    //标签纸Rfid
    public volatile int lastRfidReadState = -1;
    //碳带Rfid
    public volatile int lastRibbonRfidReadState = -1;
    //碳带
    public volatile int lastRibbonState = -1;
    // 打印头温度状态
    public volatile int lastTemp = -1;

    public HeartStatus() {
        lastClosingState = -1;
        lastFreeOrBusy = -1;
        lastPowerLevel = -1;
        lastPaperState = -1;
        lastRfidReadState = -1;
        lastRibbonRfidReadState = -1;
        lastRibbonState = -1;
        lastTemp = -1;
    }
}
