/*
 * Gives out one lazily created SingletonPrinter through double-checked locking on the class; the
 * public constructor and public static field still allow other instances.
 */
package com.melbebex.www.jcprintersdk;

public class SingletonPrinter extends BasePrinter2{
    public static SingletonPrinter instance;
    public SingletonPrinter() {

    }

    public static SingletonPrinter getInstance() {
        if (instance == null) {
            synchronized(SingletonPrinter.class) {
                if (instance == null) {
                    instance = new SingletonPrinter();
                }
            }
        }
        return instance;
    }
}
