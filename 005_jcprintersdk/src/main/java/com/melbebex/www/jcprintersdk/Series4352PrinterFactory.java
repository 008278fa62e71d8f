/*
 * Factory that inherits the 3840 family's construction but replaces all three products: a
 * SimplePrinter setter, a BasicPrinter getter, and the SharedPrinter3 singleton, whose page-size
 * sending fixes the orientation at maximum width.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 4352系列配置工厂
 */

public class Series4352PrinterFactory extends Series3840PrinterFactory {

    public Series4352PrinterFactory(int model) {
        super(model);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new SimplePrinter(type);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new BasicPrinter(type);
    }

    @Override
    public PrintTask createPrintTask() {
        return SharedPrinter3.getInstance();
    }
}
