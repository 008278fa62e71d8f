/*
 * Chooses printer components by the type given to the constructor. Each getInfoSetter or
 * getInfoGetter call builds a new versioned object for that type, while getPrintTask returns a
 * shared instance from one of three factories.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 根据打印机类型提供打印任务及信息读写实现
 */
public class PrinterDriver extends PrinterComponentFactory {
    public int printerType;

    public PrinterDriver(int printerType) {
        this.printerType = printerType;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new VersionedPrinterInfoSetter(printerType);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new VersionedPrinterInfoGetter2(printerType);
    }

    @Override
    public PrintTask getPrintTask() {
        // Only 1 and 2 have their own tasks; any other value, including 0 or a negative number,
        // falls to D11PrintTask3.
        if (printerType == 1) {
            return AltPrinterSingleton.getInstance10();
        } else if (printerType == 2) {
            return SingletonPrintTask.getInstance12();
        } else {
            return D11PrintTask3.getInstance11();
        }
    }
}
