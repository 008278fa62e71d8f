/*
 * Holds one lazily created SingletonTask, built inside a class-level lock after a second null
 * check, and otherwise reuses CompressedPrintController unchanged.
 */
package com.melbebex.www.jcprintersdk;

public class SingletonTask extends CompressedPrintController {

    public static SingletonTask instance;

    public static SingletonTask getInstance() {
        if (instance == null) {
            synchronized (SingletonTask.class) {
                if (instance == null) {
                    instance = new SingletonTask();
                }
            }
        }
        return instance;
    }
}
