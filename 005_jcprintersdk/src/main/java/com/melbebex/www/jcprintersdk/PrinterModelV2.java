/*
 * Passes the model id unchanged to OldPrinterAdapter and adds nothing of its own.
 */
package com.melbebex.www.jcprintersdk;

public class PrinterModelV2 extends OldPrinterAdapter {
    public PrinterModelV2(int modelId) {
        super(modelId);
    }
}
