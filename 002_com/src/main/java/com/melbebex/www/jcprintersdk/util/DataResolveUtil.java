/*
 * Finds where one byte sequence first occurs inside another and returns its start index, or -1
 * when either array is null or empty or there is no match.
 */
package com.melbebex.www.jcprintersdk.util;

public class DataResolveUtil {

    public static int getByteIndexOf(byte[] srcBytes, byte[] bytes) {
        if (srcBytes == null || bytes == null) {
            return -1;
        }
        if (srcBytes.length == 0 || bytes.length == 0) {
            return -1;
        }
        int fir = srcBytes.length;
        for (int i = 0; i < fir; i++) {
            // The length check skips any start where the pattern would run past the end, which
            // keeps the inner loop in range; searching {2, 3} in {1, 2, 3} returns 1.
            if (srcBytes[i] == bytes[0] && i + bytes.length <= fir) {
                int j = 1;
                while (j < bytes.length && srcBytes[i + j] == bytes[j]) {
                    j++;
                }
                if (j == bytes.length) {
                    return i;
                }
            }
        }
        return -1;
    }
}
