/*
 * Builds the setter, getter and print task for one printer family: each call makes a new setter
 * and getter, while getPrintTask hands back the shared SettingsDefault instance.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 打印机的工厂类
 */
public class LegacyPrinterFactory extends AbstractPrinterBase {

    public LegacyPrinterFactory(int version) {
        this.version = version;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new UnsupportedDistributionNetwork(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        // Unlike the setter, the getter is built without the version.
        return new LegacyPrinter();
    }

    @Override
    public PrintTask getPrintTask() {
        return SettingsDefault.getInstance();
    }
}
