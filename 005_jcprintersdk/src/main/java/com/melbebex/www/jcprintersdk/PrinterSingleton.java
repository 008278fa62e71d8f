package com.melbebex.www.jcprintersdk;

public class PrinterSingleton extends PrintTaskB16 {
    private static PrinterSingleton instance8;

    /**
     * The instance is created lazily, and the second null check inside the lock keeps it to one.
     */
    public static PrinterSingleton getInstance8() {
        if (null == instance8) {
            synchronized (PrinterSingleton.class) {
                if (null == instance8) {
                    instance8 = new PrinterSingleton();
                }
            }
        }
        return instance8;
    }

}
