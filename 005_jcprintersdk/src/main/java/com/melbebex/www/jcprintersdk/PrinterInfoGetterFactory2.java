/*
 * Builds a new PrinterInfoGetterImpl on every call and returns it as a PrinterInfoGetter.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

/**
 * 创建PrinterInfoGetter对象
 */
public class PrinterInfoGetterFactory2 {

    public static PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoGetterImpl();
    }
}
