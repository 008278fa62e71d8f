/*
 * Provides one lazily created SettingsDefault, returned as B21PrintTask and otherwise unchanged
 * from that parent.
 */
package com.melbebex.www.jcprintersdk;

public class SettingsDefault extends B21PrintTask {

    public static SettingsDefault instance;

    public static B21PrintTask getInstance() {
        if (instance == null) {
            synchronized (B21PrintTask.class) {
                if (instance == null) instance = new SettingsDefault();
            }
        }
        return instance;
    }
}
