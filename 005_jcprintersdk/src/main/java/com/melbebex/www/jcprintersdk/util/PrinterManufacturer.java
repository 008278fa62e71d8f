/*
 * Names four printer manufacturers as enum constants.
 */
package com.melbebex.www.jcprintersdk.util;

/**
 * description:打印机所属厂商
 */
public enum PrinterManufacturer {
    JC,
    DeTong,
    zicox,
    T2
}
