/*
 * Reads an entire file into a byte array, returning null when the file does not exist or an
 * IOException occurs.
 */
package com.melbebex.www.jcprintersdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FirmwareFileParsingUtil {

    public static byte[] FileParsing(String myFilePath) {
        byte[] buf = null;
        try {
            //将固件读取成二进制
            File esFile = new File(myFilePath);
            if (!esFile.exists()) return null;
            FileInputStream filesis = new FileInputStream(esFile);
            int size = 0;
            // Polls available() until it reports bytes for a non-empty file; an empty file skips
            // the loop and yields a zero-length array.
            while (size==0 && esFile.length() > 0) {
                size = filesis.available();
            }
            buf = new byte[size];
            filesis.read(buf);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buf;
    }

}
