/*
 * Builds the parts for one printer model: a new DistributionNetworkSetter and a new
 * WifiConfigResolver on each call, and the shared LabelModelC task as its print task. The stored
 * version does not change any of the three choices.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterModelA extends PrinterComponentFactory {


    public PrinterModelA(int version) {
        this.version = version;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new DistributionNetworkSetter();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new WifiConfigResolver();
    }

    @Override
    public PrintTask getPrintTask() {
        return LabelModelC.getInstance();
    }
}
