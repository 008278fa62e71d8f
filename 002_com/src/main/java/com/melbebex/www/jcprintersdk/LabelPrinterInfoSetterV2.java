/*
 * Subclass of LabelPrinterInfoSetter that only passes printMode to its parent, adding nothing.
 */
package com.melbebex.www.jcprintersdk;

public class LabelPrinterInfoSetterV2 extends LabelPrinterInfoSetter {

    public LabelPrinterInfoSetterV2(int printMode) {
        super(printMode);
    }
}
