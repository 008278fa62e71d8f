/*
 * Holds accumulated log text, which starts as an empty string, with state starting at -3.
 */
package com.melbebex.www.jcprintersdk.bean;

public class LogBean {
    public int state = -3;
    public String logs = "";
}
