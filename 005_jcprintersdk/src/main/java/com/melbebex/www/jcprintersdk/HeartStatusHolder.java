package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.HeartStatus;

/**
 * Holder for printer heart status.
 * Provides a static field to store a HeartStatus.
 */
public class HeartStatusHolder {
    /**
     * Shared by all users of the class and null until something assigns it.
     */
    public static HeartStatus heartStatus;
}
