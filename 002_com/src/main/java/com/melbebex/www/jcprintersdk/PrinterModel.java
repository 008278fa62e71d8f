/*
 * Supplies printer components by model version: an info setter built with the version, a legacy
 * info getter, and a print task chosen by version, where 1, 2, and 3 or more each map to their own
 * singleton task.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterModel extends PrinterComponentFactory {
    public PrinterModel(int version) {
        this.version = version;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterInfoSetterV2(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoGetterLegacy();
    }

    @Override
    public PrintTask getPrintTask() {
        if (version == 1) {
            return B32NewPrintTask.getInstance();
        }
        if (version == 2) {
            return B32V3PrintTask.getInstance();
        }
        if (version >= 3) {
            return D12PrintTask.getInstance();
        }
        // Versions below 1 fall back to the factory's default task.
        return PrintTaskFactory.getPrintTask();
    }
}
