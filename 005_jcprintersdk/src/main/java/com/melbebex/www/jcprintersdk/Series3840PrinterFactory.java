/*
 * Factory for one model family that overrides the three products of PrinterModelFactory3: a
 * VolumeSetter and a VolumeGetter built from the inherited type, and the shared print task from
 * SharedPrinter.getInstance3().
 */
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
    public PrinterInfoSetter createInfoSetter() {
        return new VolumeSetter(type);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new VolumeGetter(type);
    }

    @Override
    public PrintTask createPrintTask() {
        return SharedPrinter.getInstance3();
    }

}
