/*
 * Holds one key number paired with a function value kept as a string.
 */
package com.melbebex.www.jcprintersdk.bean;

public class KeyBean {
    public int key;
    public String function;
}
