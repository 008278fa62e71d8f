/*
 * Loads a whole file into a byte array, returning null when the path does not exist or reading
 * fails.
 */
package com.melbebex.www.jcapi.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FirmwareFileParsingUtil {

    private static final String TAG = "FirmwareFileParsingUtil";

    public static byte[] FileParsing(Context context, String path) {

        try {
            int size = 0;
            File file = new File(path);
            if (file.exists()) {

                FileInputStream fis = new FileInputStream(file);
                // Reads available() once, and sizes the array from that count.
                size = fis.available();
                byte[] content = new byte[size];
                fis.read(content);
                Log.d(TAG, "文件长度: " + content.length);

                return content;
            } else {
                // Callers must handle null, which also comes from any IOException below.
                return null;
            }
        } catch (IOException e) {
            Log.d(TAG, "FileParsing: " + e.getMessage());
            return null;
        }
    }

}
