/*
 * Shared ProtocolPrinter, created on first use with double-checked locking on its own class. It
 * adds nothing to ProtocolV4PrinterTask2.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 协议打印机单例类
 */

public class ProtocolPrinter extends ProtocolV4PrinterTask2 {

    public static ProtocolPrinter instance;

    public static ProtocolPrinter getInstance() {
        if (instance == null) {
            synchronized (ProtocolPrinter.class) {
                if (instance == null) {
                    instance = new ProtocolPrinter();
                }
            }
        }
        return instance;
    }

}
