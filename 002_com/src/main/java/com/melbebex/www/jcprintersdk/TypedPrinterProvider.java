/*
 * Factory that builds the setter, getter and print task for one printer type. The setter receives
 * the type as its version, so types below 2 turn on its label-type checks.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印参数Getter,Setter工厂类
 */
public class TypedPrinterProvider extends PrinterComponentFactory
{
    public int type;

    public TypedPrinterProvider(int type)
    {
        this.type = type;
    }

    @Override
    public PrinterInfoSetter getInfoSetter()
    {
        // A new setter and a new getter are built on each call, while getPrintTask returns shared
        // singletons.
        return new PrinterInfoSetterImpl(type);
    }

    @Override
    public PrinterInfoGetter getInfoGetter()
    {
        return new PrinterInfoGetterImpl();
    }

    @Override
    public PrintTask getPrintTask()
    {
        if (type == 1)
        {
            // Type 1 gets PrinterHead576; every other type, including 0 or negatives,
            // gets B3SPrintTask.
            return PrinterHead576.getInstance();
        }
        else
        {
            return B3SPrintTask.getInstance();
        }
    }
}
