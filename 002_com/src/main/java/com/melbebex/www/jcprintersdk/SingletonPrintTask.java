/*
 * Provides one shared instance through getInstance12, created on first use with double-checked
 * locking on the class.
 */
package com.melbebex.www.jcprintersdk;

/**
 * SingletonPrintTask 打印任务
 */
public class SingletonPrintTask extends BothSidesTrimmer {
    public static SingletonPrintTask instance;

    public static SingletonPrintTask getInstance12() {
        if (instance == null) {
            synchronized (SingletonPrintTask.class) {
                if (instance == null) {
                    instance = new SingletonPrintTask();
                }
            }
        }
        return instance;
    }
}
