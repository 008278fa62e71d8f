package com.melbebex.www.jcprintersdk;

public class PrinterHelper extends BothSidesTrimmer {

    public static PrinterHelper instance4;

    /**
     * Creates the shared instance lazily. The second null check inside the lock stops two racing
     * threads from each creating one.
     */
    public static PrinterHelper getInstance4() {
        if (instance4 == null) {
            synchronized (PrinterHelper.class) {
                if (instance4 == null) {
                    instance4 = new PrinterHelper();
                }
            }
        }
        return instance4;
    }
}
