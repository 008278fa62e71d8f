/*
 * Defines three string keys, "gap", "height" and "state", named for page information.
 */
package com.melbebex.www.jcprintersdk.util;

public class ConstantKey {

    public static final String PAGE_INFO_GAP = "gap";
    public static final String PAGE_INFO_HEIGHT = "height";
    public static final String PAGE_INFO_STATE = "state";

}
