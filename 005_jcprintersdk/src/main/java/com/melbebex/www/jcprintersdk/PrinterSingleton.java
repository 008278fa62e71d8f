/*
 * Lazily creates one shared PrinterSingleton, using double-checked locking on the class lock, and
 * returns that same object on every later call.
 */
package com.melbebex.www.jcprintersdk;

public class PrinterSingleton extends PrintTaskB16 {
    private static PrinterSingleton instance;

    public static PrinterSingleton getInstance8() {
        if (null == instance) {
            synchronized (PrinterSingleton.class) {
                if (null == instance) {
                    instance = new PrinterSingleton();
                }
            }
        }
        return instance;
    }

}
