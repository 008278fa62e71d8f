/*
 * Keeps the last-seen value of each printer status reading (lid, idle/busy, power, paper, RFID,
 * ribbon RFID, ribbon, temperature) as process-wide volatile statics. A value of -1 means no
 * reading has been stored yet. Constructing any instance resets every one of them back to -1.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 上次的状态，-1 表示未知
 */
public class HeartStatus {
    /**
     * 上次的开合盖状态
     */
    public static volatile int lastClosingState = -1;
    /**
     * 上次的空闲/忙碌状态
     */
    public static volatile int lastFreeOrBusy = -1;
    /**
     * 上次的电量状态
     */
    public static volatile int lastPowerLevel = -1;
    /**
     * 上次的纸张状态
     */
    public static volatile int lastPaperState = -1;
    /**
     * 上次的rfid读取状态
     */
    public static volatile int lastRfidReadState = -1;
    /**
     * 上次的碳带rfid读取状态
     */
    public static volatile int lastRibbonRfidReadState = -1;
    /**
     * 上次的碳带状态
     */
    public static volatile int lastRibbonState = -1;
    /**
     * 上次的温度状态
     */
    public static volatile int lastTemp = -1;

    /**
     * Because these fields are static, creating an instance wipes the shared values seen by all
     * other code, not just this object's, so construct one only when a full reset is intended.
     */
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
