/*
 * Factory keyed by a printer type integer. The info setter and getter are always a
 * B32PrinterInfoSetter and a PrinterInfoQuery2 built with the same type, while the print task is a
 * shared singleton chosen by type. Type 1 maps to B32PrintTask, type 2 to B32V3PrintTask, 3 and
 * above to LabelMarginProvider, and 0 or negative types to PrintJob.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * description: 按照打印机类型创建对应的信息设置、信息获取与打印任务
 */
public class DefaultPrinterFactory2 extends PrinterProvider {

    public DefaultPrinterFactory2(int type) {
        this.type = type;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new B32PrinterInfoSetter(this.type);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoQuery2(this.type);
    }

    @Override
    public PrintTask createPrintTask() {
        //实例化打印机端的打印任务
        if(type == 1) {
            return B32PrintTask.getInstance();
        } else if (type == 2) {
            return B32V3PrintTask.getInstance();
        } else if (type >= 3) {
            return LabelMarginProvider.getInstance();
        } else {
            return PrintJob.getInstance();
        }
    }

}
