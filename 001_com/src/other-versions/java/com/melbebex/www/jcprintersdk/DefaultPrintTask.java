/*
 * Lazily creates one shared DefaultPrintTask on the first request, using double-checked locking on
 * the FixedPrintTaskBase class lock.
 */
package com.melbebex.www.jcprintersdk;

public class DefaultPrintTask extends FixedPrintTaskBase {
    public static DefaultPrintTask instance;

    public static FixedPrintTaskBase getInstance() {
        if (instance == null) {
            synchronized (FixedPrintTaskBase.class) {
                if (instance == null) {
                    instance = new DefaultPrintTask();
                }
            }
        }
        return instance;
    }
}
