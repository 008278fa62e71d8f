package com.melbebex.www.jcprintersdk;

public class SharedPrinter extends BothSideCutStrategy {

    public static SharedPrinter instance3;

    /**
     * Lazily created shared instance; the first caller creates it under the class lock.
     */
    public static SharedPrinter getInstance3() {
        if (instance3 == null) {
            synchronized (SharedPrinter.class) {
                if (instance3 == null) {
                    instance3 = new SharedPrinter();
                }
            }
        }
        return instance3;
    }


}
