/*
 * Builds printer helpers for the model type given at construction: a new FirmwareInfoSetter and
 * GenericPrinterInfoGetter on each call, and a shared print-task singleton chosen by type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class PrinterFactory3 extends PrinterProvider {
    public PrinterFactory3(int type) {
        this.type = type;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new FirmwareInfoSetter(type);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new GenericPrinterInfoGetter(type);
    }

    @Override
    public PrintTask createPrintTask() {
        // Type 1 maps to P1PrintJob, 2 to PagePrintSender, and every other value, including 0 and
        // negatives, to TaskPrintJob.
        if (type == 1) {
            return P1PrintJob.getInstance();
        } else {
            if(type == 2){
                return PagePrintSender.getInstance();
            }
            return TaskPrintJob.getInstance();
        }
    }
}
