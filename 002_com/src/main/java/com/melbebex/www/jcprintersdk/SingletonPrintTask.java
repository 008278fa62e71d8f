package com.melbebex.www.jcprintersdk;

/**
 * SingletonPrintTask 打印任务
 */
public class SingletonPrintTask extends BothSidesTrimmer {
    public static SingletonPrintTask instance12;

    /**
     * Lazily created single instance, guarded by double-checked locking on the class monitor.
     */
    public static SingletonPrintTask getInstance12() {
        if (instance12 == null) {
            synchronized (SingletonPrintTask.class) {
                if (instance12 == null) {
                    instance12 = new SingletonPrintTask();
                }
            }
        }
        return instance12;
    }
}
