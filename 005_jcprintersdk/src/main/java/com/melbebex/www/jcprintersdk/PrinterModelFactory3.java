/*
 * Builds the setter, getter and print task for the one printer type fixed at construction. Each
 * call to createInfoSetter and createInfoGetter builds a new object. createPrintTask instead
 * returns what a getInstance method supplies: SingletonPrinterController for type 1,
 * BothSideCutStrategy for type 2, and D11PrintTask for any other value.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 工厂模式中用于生产打印机其他功能接口的类
 */
public class PrinterModelFactory3 extends PrinterProvider {

    // 去匹配具体的某一种打印机
    public PrinterModelFactory3(int type) {
        this.type = type;
    }

    // 创建设置接口
    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new BaseOldPrinter(type);
    }

    // 创建获取接口
    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new PrinterInfoQueryImpl(type);
    }

    // 根据打印机类型创建打印策略
    @Override
    public PrintTask createPrintTask() {
        PrintTask printTask = null;
        if (type == 1) {
            printTask = SingletonPrinterController.getInstance5();
        }else if (type == 2) {
            printTask = BothSideCutStrategy.getInstance();
        }else {
            printTask = D11PrintTask.getInstance();
        }
        return printTask;
    }

}
