package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * 3840系列配置工厂
 */
public class Series3840PrinterFactory extends PrinterModelFactory3{
    public Series3840PrinterFactory(int model) {
        super(model);
    }

    @Override
    public PrinterInfoSetter getPrinterInfoSetter() {
        return new VolumeSetter(model);
    }

    @Override
    public PrinterInfoGetter getPrinterInfoGetter() {
        return new VolumeGetter(model);
    }

    @Override
    public  PrintTask getPrintTask() {
        return SharedPrinter.getInstance3();
    }

}
