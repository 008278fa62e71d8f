/*
 * Adds no behaviour of its own; it only forwards the model to BaseModelFactory.
 */
package com.melbebex.www.jcprintersdk;

public class PrinterSetterV2 extends BaseModelFactory {

    public PrinterSetterV2(int model) {
        super(model);
    }
}
