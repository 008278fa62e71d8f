/*
 * Turns image data into Android bitmaps and bitmaps into byte forms for printing. genBitmap
 * rebuilds a grayscale bitmap from the image SDK's print data. getTrimming works out how many
 * pixels to cut when an image is larger than the label width, either from the middle or from one
 * side. saveImageData writes printer pixel data to external storage as an image file. The static
 * methods share only the public static width and cutting-mode fields, while the instance methods
 * each read one bitmap and return new bytes.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.jingchen.jcimagesdk.JcImageSdkApi;
import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.PrintLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapFileUtils {

    private static final String TAG = "BitmapFileUtils";

    /**
     * 左割保留尾部和右割保留头部 左右部分固定裁剪
     */
    public static int CUTTING_POSITION_LEFT = 1, CUTTING_POSITION_RIGHT = 2, CUTTING_POSITION_BOTH_SIDES = 3;

    /**
     * Public and not final, so any caller can change these shared values at run time.
     */
    public static int MAX_LABEL_WIDTH_B3 = 74;
    public static int MAX_LABEL_WIDTH_B3S = 72;
    public static int MAX_LABEL_WIDTH_B11_B50 = 48;
    public static int MAX_LABEL_WIDTH_B21 = 48;
    public static int MAX_LABEL_WIDTH_P1 = 56;
    public static int MAX_LABEL_WIDTH_D11 = 12;

    public static Bitmap processingPictures(Bitmap srcBitmap, int oldRotate, int labelWidth, int marginLeft,
                                            int marginTop, int largePictureDeal) {
        return null;
    }

    public static Bitmap genBitmap(@NonNull String filePath, String printerMac) {
        com.jingchen.jcimagesdk.ImageParam imageParam = JcImageSdkApi.generatePrintData(filePath, printerMac);
        // Rejects missing data and non-positive sizes, so the division by channels and the
        // createBitmap call below never see zero or negative values.
        if (imageParam == null || imageParam.data == null || imageParam.channels <= 0 || imageParam.width <= 0 || imageParam.height <= 0) {
            return null;
        }
        // One int per pixel: with 3 channels and 30 data bytes this gives 10 pixels.
        int[] colors = new int[imageParam.data.length / imageParam.channels];
        int color;
        for (int i = 0; i < colors.length; i++) {
            // Only the first byte of each pixel's channel group is read, and it is used for red,
            // green and blue alike, so the result is gray.
            color = ByteUtil.byte2int(imageParam.data[i * imageParam.channels]);
            colors[i] = Color.rgb(color, color, color);
        }
        return Bitmap.createBitmap(colors, imageParam.width, imageParam.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 计算裁剪的距离
     */
    public static int getTrimming(int rotate, int width, int height, int largePictureDeal, int labelWidth) {
        int val = 0;

        //左右割
        if (largePictureDeal == CUTTING_POSITION_BOTH_SIDES) {
            // For a 90 or 270 degree rotation the height, not the width, is compared with
            // labelWidth.
            if (rotate == 90 || rotate == 270) {
                if (height != labelWidth) {
                    //裁剪图片，保留中间部分
                    val = (int) Math.ceil((height - labelWidth) / 2.0f);
                }
            } else {
                if (width != labelWidth) {
                    //裁剪图片，保留中间部分
                    val = (int) Math.ceil((width - labelWidth) / 2.0f);
                }
            }
        } else { //左割 右割
            // 进行裁剪
            if (rotate == 90 || rotate == 270) {
                // Left or right cutting removes the whole excess from one side: height 101 against
                // 96 gives 5, and an image no larger than the label gives 0.
                if (height > labelWidth) {
                    val = height - labelWidth;
                }
            } else {
                if (width > labelWidth) {
                    val = width - labelWidth;
                }
            }
        }
        return val;

    }


    /**
     * 返回原始bitmap，bitmap为空时返回null
     */
    public static Bitmap getTrimmingData(int rotate, int trimmingVal, int printWidth, Bitmap bitmap, int x, int y, int width, int height, float scale, int largePictureDeal, int maxLabelWidth) {
        // A null bitmap yields null; any other bitmap is handed to getBitmapBase64, which returns
        // it as is.
        if (bitmap == null) {
            return null;
        }
        return getBitmapBase64(bitmap, null);
    }

    /**
     * 直接返回传入的bitmap
     */
    private static Bitmap getBitmapBase64(Bitmap bitmap, String type) {
        return bitmap;
    }

    /**
     * 将打印机返回的data的值生成图片
     *
     * @param event
     */
    public static void saveImageData(ImageParam event) {
        int[] mWPixelBuffer = new int[event.data.length];
        int size = mWPixelBuffer.length;
        for (int pos = 0; pos < size; pos++) {
            int red = 255, green = 255, blue = 255;
            // A data byte of exactly 0 becomes black; every other value stays white.
            if (event.data[pos] == 0) {
                red = 0;
                green = 0;
                blue = 0;
            }
            mWPixelBuffer[pos] = Color.rgb(red, green, blue);
        }

        Bitmap bm = Bitmap.createBitmap(mWPixelBuffer, event.width, event.height, Bitmap.Config.ARGB_8888);

        File file;
        try {
            // The file name starts with the current time in milliseconds, so repeated calls write
            // separate files.
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + System.currentTimeMillis() + "print.png"); //保存到外部存储根目录

            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException ex) {
            // A failed write is only logged, and the caller gets no error.
            PrintLog.logDebug(TAG, "saveImageData", "imageData:报错:");
        }
    }

    private byte[] getBytesFromBitmap(@NonNull Bitmap bitmap) {
        // One bit per pixel, so a 16 by 16 bitmap needs 32 bytes.
        byte[] dataBuf = new byte[bitmap.getWidth() * bitmap.getHeight() / 8]; // 每个位代表一个像素，所以要除以8
        int k = 0;

        // Columns are read from the rightmost to the leftmost, and each column in groups of 8
        // vertical pixels that ByteUtil.pixelsToByte packs into one byte.
        for (int i = bitmap.getWidth() - 1; i >= 0; i--) {
            // height / 8 truncates, so rows after the last full group of 8 are not read: height 20
            // reads rows 0 to 15.
            for (int j = 0; j < bitmap.getHeight() / 8; j++) {

                int[] rgbPixels = new int[8]; // 假设每个元素是 ARGB 格式的32位整数

                for (int b = 0; b < 8; b++) {
                    rgbPixels[b] = bitmap.getPixel(i, j * 8 + b);
                }
                dataBuf[k++] = ByteUtil.pixelsToByte(rgbPixels);
            }
        }
        return dataBuf;
    }

    /**
     * 将bitmap对象客转换为rgb字节
     */
    public byte[] bitmap2RGBData(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int len = pix.length;
        byte[] data = new byte[len];// 每个像素取红色通道
        for (int i = 0; i < len; i++) {
            // Keeps bits 16 to 23 of each ARGB pixel, the red channel: 0xFF804020 gives 0x80.
            data[i] = (byte) ((pix[i] >> 16) & 0xff);
        }
        return data;
    }


    /**
     * 将Bitmap对象转换为字节数组
     *
     * @param bitmap Bitmap对象
     * @return 字节数组
     */
    public byte[] Bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
}
