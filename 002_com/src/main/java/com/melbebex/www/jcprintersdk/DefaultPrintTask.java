package com.melbebex.www.jcprintersdk;

/**
 * Shared print task returned by PrinterFamilyFactory.getPrintTask, created on the first call.
 */
public class DefaultPrintTask extends BothSidesTrimmer {


    public static DefaultPrintTask instance13;

    public static DefaultPrintTask getInstance13() {
        if (instance13 == null) {
            synchronized (DefaultPrintTask.class) {
                if (instance13 == null) {
                    instance13 = new DefaultPrintTask();
                }
            }
        }
        return instance13;
    }

}
