/*
 * Holds a list of keys, each with its own list of function codes; state starts at -3 and the key
 * list starts empty rather than null.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.util.ArrayList;
import java.util.List;

public class PrinterProperty {

    public int state = -3;
    public List<KeyProperty> keyProperty = new ArrayList<>();

    public static class KeyProperty {
        public int key;
        public ArrayList<Integer> functionCode;
    }
}
