/*
 * Builds the printer components for a model: the info setter and info getter both receive the
 * inherited type, and createPrintTask returns a shared task instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterComponentFactory2 extends PrinterModelFactory3 {
    
    public PrinterComponentFactory2(int model) {
        super(model);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new DeviceV1Printer(type);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new V1PrinterInfoProvider(type);
    }

    @Override
    public PrintTask createPrintTask() {
        int i = this.type;
        // Type 2 gets LabelPagePrinter.getInstance6(); every other type, including 0 and 1, gets
        // V1PrintTask.getInstance().
        return i == 0 ? V1PrintTask.getInstance() : i == 1 ? V1PrintTask.getInstance() : i == 2 ? LabelPagePrinter.getInstance6() : V1PrintTask.getInstance();
    }
}
