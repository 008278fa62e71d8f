/*
 * Declares the factory that hands out three collaborators for one printer: an info setter, an info
 * getter and a print task. Its public model field is read by subclasses to choose among
 * implementations, and getModel returns it.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印机工厂对象
 */
public abstract class AbstractPrinterFactory extends PrinterComponentFactory {

    public int model;

    /**
     * 获取打印机对应信息设置类
     *
     * @return PrinterInfoSetter
     */
    public abstract PrinterInfoSetter getInfoSetter();

    /**
     * 获取打印机对应信息查询类
     *
     * @return PrinterInfoGetter
     */
    public abstract PrinterInfoGetter getInfoGetter();

    /**
     * 获取打印机对应打印操作类
     *
     * @return PrintTask
     */
    public abstract PrintTask getPrintTask();

    public int getModel() {
        return this.model;
    }

}
