/*
 * Builds the info setter, info getter and print task for one printer family, reusing
 * PrinterDriver512's constructor. The model field is passed to the info getter and also chooses
 * the print task.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterDriver2304 extends PrinterDriver512 {

    public PrinterDriver2304(int model){
        super(model);
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new PrinterInfoSetterImpl6();
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new PrinterInfoQuery2(model);
    }

    @Override
    public PrintTask getPrintTask() {
        // Only model 1 gets the task from getInstance10; any other value gets the shared bitmap
        // task.
        if (model == 1) {
            return SingletonPrintTask.getInstance10();
        }
        return BitmapPrintTask.getInstance();
    }
}
