/*
 * Lazily creates one shared instance of this ProtocolV4PrinterTask2 subclass, using double-checked
 * locking on the class. It adds no behavior of its own.
 */
package com.melbebex.www.jcprintersdk;

public class SingletonPrinterTask extends ProtocolV4PrinterTask2 {
    public static SingletonPrinterTask instance;

    public static SingletonPrinterTask getInstance() {
        if (instance == null) {
            synchronized (SingletonPrinterTask.class) {
                if (instance == null) {
                    instance = new SingletonPrinterTask();
                }
            }
        }
        return instance;
    }
}
