/*
 * Supplies the setter, getter and print-task objects for one printer model id. The setter and
 * getter are built new from the stored id on each call, while the print task comes from
 * PrinterSingleton2.getInstance() and is not given the id.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactoryV2 extends AbstractPrinterTask {
    public PrinterFactoryV2(int modelId) {
        this.type = modelId;
    }

    /**
     * 创建设置对象
     */
    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new PrinterSetterV2(type);
    }

    /**
     * 创建获取对象
     */
    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new CompatPrinter(type);
    }

    /**
     * 创建打印对象
     */
    @Override
    public PrintTask createPrintTask() {
        return PrinterSingleton2.getInstance();
    }
}
