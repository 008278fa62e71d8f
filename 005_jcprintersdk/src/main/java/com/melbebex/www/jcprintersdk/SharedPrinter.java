/*
 * Lazily creates a shared SharedPrinter, a BothSideCutStrategy, checking the field again inside a
 * class lock before constructing it.
 */
package com.melbebex.www.jcprintersdk;

public class SharedPrinter extends BothSideCutStrategy {

    public static SharedPrinter instance;

    public static SharedPrinter getInstance3() {
        if (instance == null) {
            synchronized (SharedPrinter.class) {
                if (instance == null) {
                    instance = new SharedPrinter();
                }
            }
        }
        return instance;
    }


}
