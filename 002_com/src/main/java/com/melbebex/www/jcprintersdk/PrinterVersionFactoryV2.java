/*
 * Builds the setter, info getter and print task for the version held by the PrinterFactoryByModel
 * base; setter and getter are new objects on every call, while the print tasks come from static
 * instance accessors.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印机协议版本工厂类
 *
 */
public class PrinterVersionFactoryV2 extends PrinterFactoryByModel {


    public PrinterVersionFactoryV2(int version) {
        super(version);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterSettingsSetter2(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoQueryImpl(version);
    }

    @Override
    public PrintTask getPrintTask() {
        // Versions 1 and 2 get their own tasks; any other value, including 0 or a negative, falls
        // back to D110PrintTask.
        if (version == 1) {
            return SingletonPrinter.getInstance6();
        } else if (version == 2) {
            return BothSidesPrintTask.getInstance();
        } else {
            return D110PrintTask.getInstance();
        }
    }
}
