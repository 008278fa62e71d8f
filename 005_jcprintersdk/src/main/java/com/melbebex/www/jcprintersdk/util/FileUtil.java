/*
 * Copies files into local storage. One method streams a bundled asset into a target directory, and
 * the other turns a raw ARGB_8888 pixel buffer into a PNG under the external storage root. The two
 * share no state and can be called in any order. Each prints the stack trace on failure, and the
 * copy method also returns false.
 */
package com.melbebex.www.jcprintersdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * save file
 */
public class FileUtil {

    // Copy file to given dir
    public static boolean copyAssetFile(Context context, String assetDirName, String fileName, String targetPath) {
        AssetManager assetManager = context.getAssets();
        byte[] buffer = new byte[512];
        try {
            // The asset path and the output path both end in the same fileName, so the copy keeps
            // its name, and any existing file of that name in the target directory is overwritten.
            InputStream is = assetManager.open(assetDirName + File.separator + fileName);
            FileOutputStream fos = new FileOutputStream(targetPath + File.separator + fileName);
            int count;
            while ((count = is.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            is.close();
            fos.close();
        } catch (IOException exception) {
            exception.printStackTrace();
            return false;
        }

        return true;
    }

    //save print image
    public static void savePrintImage(byte[] buffer, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The buffer needs four bytes per pixel, at least width*height*4 in all, for
        // copyPixelsFromBuffer to fill the bitmap; for example, a 100x50 image needs 20000 bytes.
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        bitmap.copyPixelsFromBuffer(byteBuffer);
        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "" + System.currentTimeMillis() + "print.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
