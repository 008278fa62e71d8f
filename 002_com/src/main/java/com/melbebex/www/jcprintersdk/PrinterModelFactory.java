/*
 * Chooses the print task and info classes from the version given to the constructor: version 2
 * gets PrinterTypeTwoTask's singleton, and every other version gets PageProgressWaiter's. Each
 * call to getInfoSetter or getInfoGetter returns a new object.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印机工厂类 根据版本来选择相应的工具类和打印类
 */
public class PrinterModelFactory extends PrinterFactoryByModel {

    public PrinterModelFactory(int version) {
        super(version);
    }


    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new LabelPrinterInfoSetter(version);
    }//设置


    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new LegacyInfoGetter(version);
    }//获取

    @Override
    public PrintTask getPrintTask() {
        if (version == 1) {
            return PageProgressWaiter.getInstance5();
        } else if (version == 2) {
            return PrinterTypeTwoTask.getInstance7();
        } else {
            return PageProgressWaiter.getInstance5();
        }
    }//打印

}
