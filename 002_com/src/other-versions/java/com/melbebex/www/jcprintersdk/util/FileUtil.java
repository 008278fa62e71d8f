/*
 * Copies one file from the app's assets into a directory, streaming it through a 512-byte buffer,
 * and returns false on any IOException.
 */
package com.melbebex.www.jcprintersdk.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    /**
     * 将assets中的文件复制到指定目录中
     *
     * @param assetsFilePath assets中的目录
     * @param assetsFileName 文件名
     * @param sdCardDirPath  目标目录
     * @return 是否复制成功
     */
    public static boolean copyAssetFile(Context context, String assetsFilePath, String assetsFileName, String sdCardDirPath) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        FileOutputStream fos = null;
        int len;
        byte[] buffer = new byte[512];
        try {
            is = assetManager.open(assetsFilePath + File.separator + assetsFileName);
            // Overwrites any existing target file. A missing asset or target directory makes
            // opening fail with an IOException, which returns false.
            fos = new FileOutputStream(sdCardDirPath + File.separator + assetsFileName);
            // read returns -1 only at the end of the asset, and each write copies just the len
            // bytes actually read.
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            is.close();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
