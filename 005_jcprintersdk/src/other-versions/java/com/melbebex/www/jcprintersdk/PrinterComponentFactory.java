package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Supplies the print task and the printer info getter and setter implementations.
 */
public class PrinterComponentFactory extends BasePrinterFactory {
    /**
     * Get the implementation for PrintTask.
     *
     * @return
     */
    @Override
    public PrintTask getPrintTask() {
        // Returns whatever PrintTaskProvider.getInstance gives, so job state is kept there, not in
        // this factory.
        return PrintTaskProvider.getInstance();
    }

    /**
     * Get the implementation for PrinterInfoGetter.
     *
     * @return
     */
    @Override
    public PrinterInfoGetter getPrinterInfoGetter() {
        // Goes through create(), not an instance accessor like the other two.
        return PrinterInfoGetterFactory.create();
    }

    /**
     * Get the implementation for  PrinterInfoSetter.
     *
     * @return
     */
    @Override
    public PrinterInfoSetter getPrinterInfoSetter() {
        return PrinterInfoSetterProvider.getInstance();
    }
}
