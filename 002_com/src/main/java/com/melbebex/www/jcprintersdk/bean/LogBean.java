/*
 * Pairs a byte array of log data with a state code that defaults to -3.
 */
package com.melbebex.www.jcprintersdk.bean;

public class LogBean {
    /**
     * 状态，默认 -3
     */
    public int state = -3;
    /**
     * 日志数据
     */
    public byte[] logs;
}
