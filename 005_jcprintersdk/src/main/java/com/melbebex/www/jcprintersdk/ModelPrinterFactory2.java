/*
 * PrinterModelFactory3 subclass that builds collaborators from the inherited type value: each call
 * creates a new InfoSetter and OldPrinterInfoReader, both given the type, and returns a print task
 * chosen by type.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class ModelPrinterFactory2 extends PrinterModelFactory3 {

    public ModelPrinterFactory2(int type) {
        super(type);
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new InfoSetter(this.type);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new OldPrinterInfoReader(this.type);
    }

    @Override
    public PrintTask createPrintTask() {
        // Types 1 and 2 select their own getInstance tasks; any other value, including 0 or a
        // negative one, falls back to VolumeDelayPrinter.
        if (this.type == 1) {
            return PrintTaskB16.getInstance();
        } else if (this.type == 2) {
            return PrinterManager2.getInstance4();
        } else {
            return VolumeDelayPrinter.getInstance10();
        }
    }
}
