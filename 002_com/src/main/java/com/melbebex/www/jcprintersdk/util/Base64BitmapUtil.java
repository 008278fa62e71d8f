/*
 * Converts between Bitmap objects and Base64 text: bitmapToBase64 compresses the bitmap to JPEG
 * and encodes the bytes, and base64ToBitmap decodes the text back into a Bitmap.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64BitmapUtil {

    /**
     * 将bitmap转换成base64编码的字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Stays null when the bitmap is null or an IOException is caught, so callers must handle a
        // null string.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Quality 100 keeps JPEG loss lowest, but any alpha is dropped because JPEG has no
                // alpha channel.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 将base64编码的字符串转换成bitmap
     */
    public static Bitmap base64ToBitmap(String base64string) {
        byte[] bytes = Base64.decode(base64string,Base64.DEFAULT);
        // decodeByteArray yields null if the bytes are not a decodable image, and that null is
        // returned as is.
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bmp;
    }
}
