package com.melbebex.www.jcapi.util;

public class StreamUtils {

    /**
     * 判断两个byte[]内容是否相等
     * @param normal byte[]
     * @param request byte[]
     * @return boolean
     */
    public static boolean isEqual(byte[] normal, byte[] request){
        // Compares only normal.length bytes, so request must be at least that long; an empty
        // normal gives true.
        for (int i =0; i< normal.length; i++){
            if (normal[i] != request[i]){
                return false;
            }
        }
        return true;
    }
}
