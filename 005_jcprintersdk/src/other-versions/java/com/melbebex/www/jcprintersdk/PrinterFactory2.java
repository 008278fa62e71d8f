/*
 * Uses type2 to pick the printer implementations. Each call creates a new versioned info setter
 * and info getter, while the print task is a shared singleton.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 通用打印机实现类
 */

public class PrinterFactory2 extends PrinterProvider {

    public int type2;

    /**
     * 初始化打印机控制
     */
    public PrinterFactory2(int type2) {
        // The type is stored once and used by all three factory methods.
        this.type2 = type2;
    }

    /**
     * 打印机配置实现
     */
    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new VersionedPrinterInfoSetter(type2);
    }

    /**
     * 打印机信息获取控制
     */
    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new VersionedPrinterInfoGetter(type2);
    }

    /**
     * 打印任务控制
     */
    @Override
    public PrintTask createPrintTask() {
        // Type 1 and type 2 map to their own singletons, and any other type, including 0, gets
        // DefaultPrintTask. Factories with the same type share one task object.
        if (type2 == 1) {
            return SingletonPrintTask1.getInstance();
        } else if (type2 == 2) {
            return SingletonPrinter2.getInstance9();
        } else {
            return DefaultPrintTask.getInstance();
        }
    }
}
