/*
 * Builds a new DefaultPrinterInfoSetter with argument 0 on every call, with no setup needed first.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterInfoSetterFactory2 {

    public static PrinterInfoSetter createDefaultInfoSetter() {
        return new DefaultPrinterInfoSetter(0);
    }
}
