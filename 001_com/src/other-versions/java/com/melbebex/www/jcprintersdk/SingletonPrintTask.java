/*
 * Lazily creates one shared SingletonPrintTask on first request, using a class-level lock and a
 * second null check.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 单例打印任务
 */
public class SingletonPrintTask extends B16PrintTask {

    /**
     * Public, so code outside getSharedInstance can read or replace the instance directly.
     */
    public static SingletonPrintTask sharedInstance;

    public static SingletonPrintTask getSharedInstance() {
        if (sharedInstance == null) {
            synchronized (SingletonPrintTask.class) {
                if (sharedInstance == null) {
                    sharedInstance = new SingletonPrintTask();
                }
            }
        }
        return sharedInstance;
    }

}
