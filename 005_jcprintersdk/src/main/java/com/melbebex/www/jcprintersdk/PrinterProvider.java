/*
 * Abstract factory that supplies a printer's info setter, info getter and print task. Subclasses
 * implement all three. The public type field is read back unchanged by getType.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public abstract class PrinterProvider {
    public int type;

    public abstract PrinterInfoSetter createInfoSetter();

    public abstract PrinterInfoGetter createInfoGetter();

    public abstract PrintTask createPrintTask();
    public int getType(){
        return type;
    }
}
