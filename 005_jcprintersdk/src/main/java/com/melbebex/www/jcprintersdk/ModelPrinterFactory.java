/*
 * Supplies the info setter, info getter and print task for the printer type given at construction.
 * The print task depends on a firmware version string, which setVersion should set before
 * createPrintTask is called.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.controller.OldPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class ModelPrinterFactory extends AbstractPrinterTask {
    public String version = "0.0";

    public ModelPrinterFactory(int type) {
        this.type = type;
    }

    @Override
    public PrinterInfoSetter createInfoSetter() {
        return new PrinterSetterAdapter(this.type);
    }

    @Override
    public PrinterInfoGetter createInfoGetter() {
        return new OldPrinterAdapter(this.type);
    }

    @Override
    public PrintTask createPrintTask() {
        double version = 0;
        try {
              // A version that cannot be parsed leaves 0, which counts as old. "33.05" also passes
              // the <= check, so with type 775 both cases get the normal task.
              version = Double.parseDouble(this.version);
        } catch (Exception e) {
            // ignore
        }
        // 版本小于等于33.05且打印机类型为775时使用普通模式
        return version  <= 33.05
                && OldPrinter.sPrinterType == 775 ? NormalPrintTask.getInstance() : BasePrinter2.getInstance();
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
