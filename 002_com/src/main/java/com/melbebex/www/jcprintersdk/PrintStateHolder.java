/*
 * Holds one process-wide enabled flag, true by default and volatile so a change on one thread is
 * seen by others; the instance is made on the first getInstance call.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 用于保存打印状态的类
 */
public class PrintStateHolder {
    public static PrintStateHolder getInstance() {
        if (instance == null) {
            instance = new PrintStateHolder();
        }
        return instance;
    }

    public static PrintStateHolder instance;
    public volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
