/*
 * Gives callers one shared, lazily created instance; getInstance checks the field again inside a
 * lock on the class, so two threads racing on the first call do not both construct it.
 */
package com.melbebex.www.jcprintersdk;

public class LabelPrinterSingleton extends ProtocolV4PrinterTask2 {
    public static LabelPrinterSingleton instance = null;

    public static LabelPrinterSingleton getInstance() {
        if (instance == null) {
            synchronized (LabelPrinterSingleton.class) {
                if (instance == null) {
                    instance = new LabelPrinterSingleton();
                }
            }
        }
        return instance;
    }
}
