/*
 * Gives out one shared PrinterHelper, a BothSidesTrimmer, from getInstance4; the second null check
 * inside the class lock keeps concurrent first calls from building two.
 */
package com.melbebex.www.jcprintersdk;

public class PrinterHelper extends BothSidesTrimmer {

    public static PrinterHelper instance;

    public static PrinterHelper getInstance4() {
        if (instance == null) {
            synchronized (PrinterHelper.class) {
                if (instance == null) {
                    instance = new PrinterHelper();
                }
            }
        }
        return instance;
    }
}
