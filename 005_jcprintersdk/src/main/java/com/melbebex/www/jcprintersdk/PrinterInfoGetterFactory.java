/*
 * Returns a new PrinterInfoGetterImpl on every call, typed as the PrinterInfoGetter interface.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

public class PrinterInfoGetterFactory {
    public static PrinterInfoGetter create() {
        return new PrinterInfoGetterImpl();
    }
}
