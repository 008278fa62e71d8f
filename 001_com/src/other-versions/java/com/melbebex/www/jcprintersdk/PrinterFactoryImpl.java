/*
 * Supplies the default set of parts: each call creates new setter and getter objects, while the
 * print task comes from a static getInstance accessor instead of a constructor.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 默认工厂
 */
public class PrinterFactoryImpl extends AbstractModelFactory {

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new PrinterInfoSetterImpl2();
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoGetterImpl();
    }

    @Override
    public PrintTask createPrintTask() {
        return DefaultPrintTask.getInstance();
    }
}
