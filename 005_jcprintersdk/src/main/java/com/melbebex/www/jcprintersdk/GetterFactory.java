/*
 * Static factory that returns a new PrinterInfoGetterImpl on each call.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

public class GetterFactory {

    public static PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoGetterImpl();
    }
}
