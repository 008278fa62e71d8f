/*
 * Adds nothing to VolumeGetter and only passes the printer level up.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 基础打印机
 */
public class BasicPrinter extends VolumeGetter {

    public BasicPrinter(int printerLevel) {
        super(printerLevel);
    }
}
