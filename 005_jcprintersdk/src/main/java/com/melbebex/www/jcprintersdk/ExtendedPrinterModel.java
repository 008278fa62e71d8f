/*
 * Adds nothing to PrinterSetterAdapter; the constructor only forwards the type value.
 */
package com.melbebex.www.jcprintersdk;

public class ExtendedPrinterModel extends PrinterSetterAdapter {

    public ExtendedPrinterModel(int type) {
        super(type);
    }
}
