/*
 * Picks the printer parts for a model number given at construction. Info setting and getting
 * always use the legacy classes with that model. The print task is one of two shared singletons
 * chosen by the model.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 标签打印机分类型工厂
 */
public class PrinterModelFactory extends PrinterProvider {

    public int model;

    public PrinterModelFactory(int model)
    {
        this.model = model;
    }

    @Override
    public PrinterInfoSetter createInfoSetter()
    {
        return new LegacyPrinterInfoSetter(model);
    }

    @Override
    public PrinterInfoGetter createInfoGetter()
    {
        return new LegacyPrinterInfoGetter(model);
    }

    @Override
    public PrintTask createPrintTask()
    {
        // 写死的机型适配
        if (this.model == 1) {
            return PrinterHead576.getInstance();
        }

        return B3sPrintTask.getInstance();
    }
}
