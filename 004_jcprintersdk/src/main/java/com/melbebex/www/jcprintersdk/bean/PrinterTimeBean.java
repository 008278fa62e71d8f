/*
 * Holds a date and time split into separate int fields, with state starting at -3.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PrinterTimeBean {

    public int state = -3;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;

}
