/*
 * Holds one process-wide on/off switch that starts enabled; the field is volatile so that a change
 * made on one thread is seen by readers on other threads.
 */
package com.melbebex.www.jcprintersdk;

public class EnabledFlag {

    public volatile boolean enabled = true;

    public static EnabledFlag instance;


    public static EnabledFlag getInstance() {
        if (instance == null) {
            instance = new EnabledFlag();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
