/*
 * Supplies the printer's helpers: a LegacyPrinterModel built from the stored version, a
 * RfidPrinterInfoGetter, and a print task chosen from a height kept as text. When printerType is
 * 775 and the parsed height is at most 33.05, B21PrintTask2 is used; this includes text that fails
 * to parse, since height then stays 0. Otherwise it is WideLabelLayout.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public class VersionedPrinter extends AbstractPrinterBase {

    /**
     * getPrintTask parses this on every call; setSoftwareVersion replaces it.
     */
    public String heightText = "0.0";

    public VersionedPrinter(int version) {
        this.version = version;
    }

    @Override
    public PrinterInfoSetter getInfoSetter() {
        return new LegacyPrinterModel(version);
    }

    @Override
    public PrinterInfoGetter getInfoGetter() {
        return new RfidPrinterInfoGetter();
    }

    @Override
    public PrintTask getPrintTask() {
        double height = 0;
        try {
            height = Double.parseDouble(heightText);
        } catch (Exception ignore) {
        }
        if (height <= 33.05 && JCPrinter.printerType == 775) {
            return B21PrintTask2.getInstance();
        }
        return WideLabelLayout.getInstance();
    }

    public void setSoftwareVersion(String heightText) {
        this.heightText = heightText;
    }
}
