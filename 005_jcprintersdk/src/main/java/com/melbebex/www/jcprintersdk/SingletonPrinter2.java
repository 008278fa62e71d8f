/*
 * Keeps one lazily created SingletonPrinter2, a BothSideCutStrategy subclass, and hands it out
 * through getInstance9.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 打印策略的单例
 */
public class SingletonPrinter2 extends BothSideCutStrategy{

    public static SingletonPrinter2 instance;

    public static SingletonPrinter2 getInstance9() {
        if (instance == null) {
            synchronized (SingletonPrinter2.class) {
                // Checked again under the class lock, so two callers that both saw null do not
                // each create an instance.
                if (instance == null) {
                    instance = new SingletonPrinter2();
                }
            }
        }
        return instance;
    }

}
