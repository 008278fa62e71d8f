/*
 * Gives one shared PrintTaskB16 subclass instance with no added behaviour, made on the first
 * getInstance6 call under a class lock.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 单例模式打印机
 */
public class SingletonPrinter extends PrintTaskB16 {
    public static SingletonPrinter instance;

    /**
     * 获取 SingletonPrinter 实例
     *
     * @return SingletonPrinter实例
     */
    public static SingletonPrinter getInstance6() {
        if (instance == null) {
            synchronized (SingletonPrinter.class) {
                if (instance == null) {
                    instance = new SingletonPrinter();
                }
            }
        }
        return instance;
    }
}
