/*
 * Builds one printer type's components: a fresh info setter and info getter on each call, and a
 * print task chosen by the same type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterComponentFactory2 extends PrinterDriver512 {

    public PrinterComponentFactory2(int printerType) {
        super(printerType);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new PrinterInfoSetterImpl();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoGetterImpl(printerType);
    }


    /**
     * Type 1 gets the shared Printer192PrintTask, type 2 PrinterTypeBPrintTask and any other value
     * PageSettingsImpl, each through a getInstance method.
     */
    @Override
    public PrintTask createPrintTask() {

        //按打印机类型选择打印任务
        if (printerType == 1) {
            return Printer192PrintTask.getInstance8();
        } else if (printerType == 2){
            return PrinterTypeBPrintTask.getInstance();
        } else {
            return PageSettingsImpl.getInstance();
        }

    }
}
