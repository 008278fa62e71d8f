// Stand-in for the maker's closed canvas library (com.niimbot.canvas.image): the drawing board the
// print tasks fill; it records the label as JSON through the jcimagesdk stand-in's board.
package com.niimbot.canvas.image;

import android.graphics.Bitmap;

import com.jingchen.jcimagesdk.JcImageSdkApi;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NBCanvasImageApiSzwy {

    public static void InitDrawingBoard(float width, float height, int rotate, String[] fonts) {
        JcImageSdkApi.InitDrawingBoard(width, height, 203, "");
    }

    /**
     * The image comes as base64; the board draws images from files, so it is written to one first.
     */
    public static void DrawLableImage(String base64, float x, float y, float width, float height, int rotate,
                                      int imageProcessing, int threshold) {
        Bitmap bitmap = Base64BitmapUtil.base64ToBitmap(base64);
        try {
            File file = File.createTempFile("label", ".png");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            JcImageSdkApi.DrawLableImage(file.getPath(), x, y, width, height, 0, 0, 1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] GenerateLableJson() {
        return JcImageSdkApi.GenerateLableJson();
    }
}
