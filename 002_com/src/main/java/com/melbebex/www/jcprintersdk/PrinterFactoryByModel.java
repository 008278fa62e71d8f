/*
 * Picks printer components by the version number passed to the constructor. Each call builds a new
 * setter and getter with that version, while the print task is a shared singleton chosen by
 * version.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactoryByModel extends PrinterComponentFactory {

    public PrinterFactoryByModel(int version) {
        this.version = version;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterSettingsSetter(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new VersionedPrinterInfoGetter(version);
    }

    @Override
    public PrintTask getPrintTask() {
        // 1 selects VersionGatedPrinter and 2 selects BothSidesTrimmer. Any other value, including
        // 0 or a negative, falls through to D11PrintTask.
        if (version == 1) {
            return VersionGatedPrinter.getInstance3();
        } else if (version == 2) {
            return BothSidesTrimmer.getInstance();
        } else {
            return D11PrintTask.getInstance();
        }
    }

}
