/*
 * Shared PrinterSingleton2, created on first use with double-checked locking on
 * ThermalPrintTask.class and returned typed as ThermalPrintTask. It adds no behaviour of its own.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 打印控制器单例控制器
 */
public class PrinterSingleton2 extends ThermalPrintTask {

    public static PrinterSingleton2 instance;

    public static ThermalPrintTask getInstance() {
        if (instance == null) {
            synchronized (ThermalPrintTask.class) {
                if (instance == null) {
                    instance = new PrinterSingleton2();
                }
            }
        }
        return instance;
    }
}
