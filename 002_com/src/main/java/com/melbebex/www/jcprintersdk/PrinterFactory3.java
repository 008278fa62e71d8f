/*
 * Supplies the info setter, info getter and print task for a printer, choosing the task from the
 * protocol version given at construction. The setter and getter are new objects on each call; the
 * task is a shared singleton.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * describe : Printer component factory; the print task depends on the protocol version
 */
public class PrinterFactory3 extends PrinterComponentFactory {

    public PrinterFactory3(int version) {
        this.version = version;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new DefaultPrinterSetter();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new DefaultPrinterInfoGetter2();
    }

    @Override
    public PrintTask getPrintTask() {
        // Version 3 or higher gives LabelModelC; version 2 or lower gives WidePrintTask.
        return this.version > 2 ? LabelModelC.getInstance() : WidePrintTask.getInstance() ;
    }
}
