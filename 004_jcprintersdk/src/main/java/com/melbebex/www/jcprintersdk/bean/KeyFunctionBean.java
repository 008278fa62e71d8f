/*
 * Maps integer keys to integer function values, with a state field that starts at -3.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.util.TreeMap;

public class KeyFunctionBean {
    public int state = -3;
    public TreeMap<Integer, Integer> keyFunction;
}
