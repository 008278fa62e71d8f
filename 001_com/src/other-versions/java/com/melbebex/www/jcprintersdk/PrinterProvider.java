/*
 * A printer factory that keeps the given printer model number. It creates a new info setter and a
 * new info getter on each call and takes its print task from FixedWidthPrinterModel.getInstance6.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
* <p>Description: PrinterProvider<p>
*/

public class PrinterProvider extends AbstractPrinterFactory {
    public PrinterProvider(int printerModel){
        this.printerModel = printerModel;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new UpdatablePrinterInfoSetter();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoQuery4();
    }

    @Override
    public PrintTask createPrintTask() {
        return FixedWidthPrinterModel.getInstance6();
    }
}
