/*
 * Builds a new BasicPrinterConfig or PrinterLegacy on each setter or getter call. Every print-task
 * call returns the one shared BasicPrintTask, so its send counters and state are shared by all
 * users of this factory.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 工厂类
 */
public class ModelPrinterFactory extends AbstractModelFactory {


    public ModelPrinterFactory(int model) {
        // model is not declared in this class, so it comes from AbstractModelFactory; nothing
        // shown here reads it.
        this.model = model;
    }

    @Override
    public PrinterInfoSetter createPrinterInfoSetter() {
        return new BasicPrinterConfig();
    }

    @Override
    public PrinterInfoGetter createPrinterInfoGetter() {
        return new PrinterLegacy();
    }


    @Override
    public PrintTask createPrintTask() {
        return BasicPrintTask.getInstance5();
    }


}
