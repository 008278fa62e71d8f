/*
 * Supplies per-model components. Each call creates a new ProtocolPrinterCommands setter or
 * PrinterStatusQuery getter, while the print task is the shared instance from
 * B21PrintTask.getInstance4. The constructor only stores the type in modelType.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterComponentFactory extends AbstractModelFactory {

    public PrinterComponentFactory(int type){
        this.modelType = type;

    }

    @Override
    public PrinterInfoSetter getPrinterInfoSetter() {
        return new ProtocolPrinterCommands();
    }

    @Override
    public PrinterInfoGetter getPrinterInfoGetter() {
        return new PrinterStatusQuery();
    }

    @Override
    public PrintTask getPrintTask() {
        return B21PrintTask.getInstance4();
    }
}
