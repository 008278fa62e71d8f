/*
 * Builds the parts for a printer family keyed by an integer type. Each call creates a new setter,
 * and a new getter that is given the type. The print task comes from a static accessor, with a
 * separate task class when the type is 1.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class VariantPrinterFactory extends AbstractPrinterFactory{

    public int printerType;

    public VariantPrinterFactory(int printerType){
        this.printerType = printerType;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new P1PrinterInfoSetter();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoQuery2(printerType);
    }

    @Override
    public PrintTask getPrintTask() {
        // 类型为1时使用单独的打印任务
        if(printerType == 1){
            return TypeOnePrintTask.getInstance();
        }

        return P1PrintTask.getInstance();
    }
}
