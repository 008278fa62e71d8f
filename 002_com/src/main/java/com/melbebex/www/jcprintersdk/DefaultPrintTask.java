/*
 * Print task built on BothSidesTrimmer and shared process-wide, created lazily under a class lock
 * by getInstance13.
 */
package com.melbebex.www.jcprintersdk;

public class DefaultPrintTask extends BothSidesTrimmer {


    public static DefaultPrintTask instance;

    public static DefaultPrintTask getInstance13() {
        if (instance == null) {
            synchronized (DefaultPrintTask.class) {
                if (instance == null) {
                    instance = new DefaultPrintTask();
                }
            }
        }
        return instance;
    }

}
