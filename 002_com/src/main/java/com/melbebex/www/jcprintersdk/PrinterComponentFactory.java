/*
 * Abstract factory handing out a printer's info setter, info getter and print task, plus a public
 * version number that is assigned directly and returned by getVersion.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Label printer related component member factory
 */
public abstract class PrinterComponentFactory {
    public int version;

    public abstract PrinterInfoSetter getInfoSetter();

    public abstract PrinterInfoGetter getInfoGetter();

    public abstract PrintTask getPrintTask();

    public int getVersion() {
        return version;
    }
}
