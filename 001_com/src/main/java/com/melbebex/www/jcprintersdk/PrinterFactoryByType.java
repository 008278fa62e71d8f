/*
 * Factory keyed by a type number. It hands out a new B3sPrinterInfoSetter and a new
 * DefaultPrinterInfoGetter on every call, and picks the print task by type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactoryByType extends AbstractPrinterFactory {

    public int type;

    public PrinterFactoryByType(int type) {
        this.type = type;
    }


    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new B3sPrinterInfoSetter();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new DefaultPrinterInfoGetter();
    }


    @Override
    public PrintTask getPrintTask() {
        // Type 1 gets the shared MinimumSizePrintTask; every other value, including 0 and
        // negatives, gets B3sPrinter.getInstance().
        if(type==1){
            return MinimumSizePrintTask.getInstance();
        }else {
            return B3sPrinter.getInstance();
        }
    }

}
