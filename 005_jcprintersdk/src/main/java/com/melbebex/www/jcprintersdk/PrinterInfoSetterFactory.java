/*
 * Returns a new DefaultPrinterInfoSetter, built with 0, on every call; nothing is cached.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterInfoSetterFactory {
    public static PrinterInfoSetter create() {
        return new DefaultPrinterInfoSetter(0);
    }
}
