/*
 * Reads a whole firmware image into a byte array, from either a file path or an open stream. Both
 * overloads size the array from available(), read once and return null on IOException; the path
 * overload also returns null when the file does not exist.
 */
package com.melbebex.www.jcprintersdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirmwareFileParsingUtil {

    /**
     * @param string_PATH 固件路径
     * @return 返回读取后的数组
     */
    public static byte[] FileParsing(String string_PATH) {
        File file;
        try {
            file = new File(string_PATH);
            if (!file.exists()) return null;
            FileInputStream ips = new FileInputStream(file);// 打开该文件的输入流
            // Queries available() once, then reads once into an array of exactly that
            // size.
            int n = ips.available();
            byte[] fileData = new byte[n];
            // 读取数据
            ips.read(fileData);
            return fileData;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] FileParsing(InputStream ips) {
        try {
            int n = ips.available();
            int first = -1;
            // A report of 0 does not prove the stream is empty, so one byte is read to check. End
            // of stream returns an empty array; otherwise that byte goes in slot 0 and the rest is
            // read after it.
            if (n == 0) {
                first = ips.read();
                if (first == -1) return new byte[0];
                n = ips.available() + 1;
            }
            byte[] fileData = new byte[n];
            // 读取数据
            if (first == -1) {
                ips.read(fileData);
            } else {
                fileData[0] = (byte) first;
                ips.read(fileData, 1, n - 1);
            }
            return fileData;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
