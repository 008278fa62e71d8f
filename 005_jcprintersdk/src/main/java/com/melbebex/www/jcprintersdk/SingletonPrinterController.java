/*
 * Lazily created shared print task, obtained through getInstance5 with a double null check under a
 * class lock. endJob puts the inherited page index back to 1 before delegating. The clear
 * instruction is sent only for hardware version 3.0 and above, and checkPrinterReady turns a -3 or
 * -1 result into an exception.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

public class SingletonPrinterController extends PrintTaskB16 {

    public static SingletonPrinterController instance = null;

    public static SingletonPrinterController getInstance5() {
        if (instance == null) {
            synchronized (SingletonPrinterController.class) {
                if (instance == null) {
                    instance = new SingletonPrinterController();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean endJob(OutputStream os, InputStream is, PrintCallback printCallback) {
        // Reset before the superclass runs, so the next job on this shared instance starts
        // counting from page 1.
        pageIndex = 1;
        return super.endJob(os, is, printCallback);
    }


    @Override
    public int sendAllowPrintClear(String hardWareVersion, OutputStream os, InputStream is, PrintCallback globalCallback) {
        // Only hardware version 3.0 and above needs the clear instruction
        if (Double.parseDouble(hardWareVersion) >= 3.0) {
            return DataSend.allowPrintClearInstructionSend(os,is,globalCallback);
        }
        return 0;
    }

    @Override
    public void checkPrinterReady() {
        int result;
        // Uses the global printer info and the inherited streams and callback; any other result,
        // including 0 for older hardware, passes.
        if ((result = sendAllowPrintClear(JCPrinter.printerInfo.getPrinterHardwareVersion(), outputStream, inputStream, callback)) == -3
                || result == -1) {
            throw new JCPrinter.PrinterException(result);
        }
    }
}
