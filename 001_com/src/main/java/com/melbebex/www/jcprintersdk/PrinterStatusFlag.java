/*
 * Holds one process-wide boolean, true by default, through a lazily created shared instance. The
 * field is volatile, so a write made on one thread is seen by reads on other threads.
 */
package com.melbebex.www.jcprintersdk;

public class PrinterStatusFlag {
    public static PrinterStatusFlag instance;
    public volatile boolean enabled = true;

    public static PrinterStatusFlag getInstance() {
        if (instance == null) {
            instance = new PrinterStatusFlag();
        }
        return instance;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

}
