package com.melbebex.www.jcprintersdk;

/**
 * Adds only a lazily created shared instance; all behaviour comes from BothSideCutStrategy.
 */
public class PrinterManager2 extends BothSideCutStrategy {

    // Singleton instance for PrinterManager2
    public static PrinterManager2 instance;

    /**
     * Provides a singleton instance of PrinterManager2 using the double-checked locking pattern.
     *
     * @return the singleton PrinterManager2 instance
     */
    public static PrinterManager2 getInstance4() {
        if (instance == null) {
            synchronized (PrinterManager2.class) {
                if (instance == null) {
                    instance = new PrinterManager2();
                }
            }
        }
        return instance;
    }
}
