/*
 * Returns the shared ThermalPrintTask instance as the print task for callers.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

public class PrintTaskFactory {
    public static PrintTask getPrintTask() {
        return ThermalPrintTask.getInstance();
    }
}
