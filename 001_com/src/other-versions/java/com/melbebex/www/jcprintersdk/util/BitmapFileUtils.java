/*
 * Turns images into grayscale, thresholded bitmaps and hands the pixel work to JcImageSdkApi.
 * genBitmap decodes an image file through the SDK into a gray ARGB bitmap. getTrimmingData encodes
 * a bitmap as Base64, lets the SDK trim margins, and crops the extra width that getTrimming finds
 * against a capacity-scaled maximum. It then thresholds the result at 127 and decodes it back,
 * falling back to the input bitmap if decoding yields null. processingPictures returns null
 * whatever it is given.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;

public class BitmapFileUtils {
    private static final String TAG = "BitmapFileUtils";

    /**
     * These values are passed as cuttingPositionType or positionOfScreen to choose which edge
     * getTrimming and getTrimmingData cut from.
     */
    public static int CUTTING_POSITION_LEFT = 1;//裁剪位置在左侧
    public static int CUTTING_POSITION_RIGHT = 2;//裁剪位置在右侧
    public static int CUTTING_POSITION_BOTH_SIDES = 3;//裁剪位置在左右两端

    public static int MAX_LABEL_WIDTH_B11_B50 = 48;//B11，B50最大纸张宽度
    public static int MAX_LABEL_WIDTH_B3 = 74;//B3最大纸张宽度
    public static int MAX_LABEL_WIDTH_B3S = 72;//B3S最大纸张宽度
    public static int MAX_LABEL_WIDTH_B21 = 48;//B21最大纸张宽度
    public static int MAX_LABEL_WIDTH_P1 = 56;//P1最大纸张宽度
    public static int MAX_LABEL_WIDTH_D11 = 12;//D11最大纸张宽度

    /**
     * 图片处理，始终返回null
     */
    public static Bitmap processingPictures(Bitmap bitmap,
                                            int rotate,
                                            int imageWidth,
                                            int imageHeight,
                                            int maxPrintingWidth,
                                            int cuttingPositionType) {
        // All parameters are ignored, and callers always get null.
        return null;
    }

    /**
     * 图片文件转bitmap，并灰化
     *
     * @param path            图片文件路径
     * @param imageSourceType 图片来源类型
     * @return 返回bitmap，并灰化
     */
    public static Bitmap genBitmap(@NonNull String path, String imageSourceType) {
        Bitmap bitmap = null;
        ImageParam params;
        // The assignment inside the condition fetches the SDK result once, and each later check
        // short-circuits if an earlier one fails, so a null result never reaches the field reads.
        if ((params = JcImageSdkApi.generatePrintData(path, imageSourceType)) != null
                && params.data != null
                && params.channels > 0
                && params.width > 0
                && params.height > 0) {
            // One output pixel per channels bytes, e.g. 400 bytes with 4 channels give 100 pixels;
            // integer division drops any leftover bytes.
            int[] nRGBAry = new int[params.data.length / params.channels];
            for (int i = 0; i < nRGBAry.length; i++) {
                // Only the first byte of each pixel is read, made unsigned (0..255) and copied
                // into r, g and b to give an opaque gray, e.g. byte 0x80 becomes rgb(128, 128,
                // 128).
                int value = ByteUtil.byte2int(params.data[(i * params.channels)]);
                nRGBAry[i] = Color.rgb(value, value, value);
            }
            // The array is read as rows of params.width pixels.
            bitmap = Bitmap.createBitmap(nRGBAry,
                    params.width,
                    params.height,
                    Bitmap.Config.ARGB_8888);
        } else LogFileUtils.w(TAG, "图像库生成打印数据不合法");
        return bitmap;
    }

    /**
     * 计算点的分布，是否接近最大打印宽度设置拉伸
     *
     * @param rotate           图片旋转角度值
     * @param imageWidth       图片宽度
     * @param imageHeight      图片高度
     * @param positionOfScreen 裁剪方向
     * @param maxPrintingWidth 最大打印宽度
     * @return 返回裁剪大小
     */
    public static int getTrimming(int rotate,
                                  int imageWidth,
                                  int imageHeight,
                                  int positionOfScreen,
                                  int maxPrintingWidth) {
        int screenClipping = 0;
        // Both-sides mode splits the excess evenly and rounds up, e.g. width 401 against 384 gives
        // ceil(8.5) = 9 per side.
        if (positionOfScreen == CUTTING_POSITION_BOTH_SIDES) {
            // At 90 or 270 degrees the height, not the width, is compared with the printable
            // width.
            if (rotate == 90 || rotate == 270) {
                if (imageHeight != maxPrintingWidth) {
                    screenClipping = (int) Math.ceil(((imageHeight - maxPrintingWidth) / 2.0f));
                }
            } else {
                if (imageWidth != maxPrintingWidth) {
                    screenClipping = (int) Math.ceil(((imageWidth - maxPrintingWidth) / 2.0f));

                }
            }
        } else {
            // One-sided modes take the whole excess from one edge, e.g. width 400 against 384
            // gives 16; an image that fits gives 0.
            if (rotate == 90 || rotate == 270) {
                if (imageHeight > maxPrintingWidth) {
                    screenClipping = imageHeight - maxPrintingWidth;
                }
            } else {
                if (imageWidth > maxPrintingWidth) {
                    screenClipping = imageWidth - maxPrintingWidth;
                }
            }
        }
        return screenClipping;
    }

    /**
     * 根据图片的最大打印宽度，计算是否需要裁剪
     *
     * @param rotate              图片的旋转角度
     * @param imageWidth          图片的宽度
     * @param imageHeight         图片的高度
     * @param source              传过来的bitmap
     * @param marginLeft          上下左右边距
     * @param marginRight         上下左右边距
     * @param marginTop           上下左右边距
     * @param marginBottom        上下左右边距
     * @param capacity            存储容量
     * @param maxPrintingWidth    最大打印宽度
     * @param cuttingPositionType 裁剪方向
     * @return 返回裁剪后的bitmap数据
     */
    public static Bitmap getTrimmingData(int rotate,
                                         int imageWidth,
                                         int imageHeight,
                                         Bitmap source,
                                         int marginLeft,
                                         int marginRight,
                                         int marginTop,
                                         int marginBottom,
                                         float capacity,
                                         int maxPrintingWidth,
                                         int cuttingPositionType) {
        if (source == null) {
            return null;
        }
        // The SDK works on Base64 strings, so the bitmap is encoded once here and each SDK result
        // is turned back into a String for the next call.
        String base64 = Base64BitmapUtil.bitmapToBase64(source);
        /*
         * 计算图片是否需要四边裁剪
         * */
        byte[] data = JcImageSdkApi.imageMarginPro(base64, marginLeft, marginRight, marginTop, marginBottom);
        String dateStr = new String(data);
        /*
         * 计算是否接近图层的打印宽度，进行裁剪；宽度不能大于图层宽度
         * */
        int screenClipping = getTrimming(rotate, imageWidth, imageHeight, cuttingPositionType, (((int) capacity) + 1) * maxPrintingWidth);
        if (screenClipping != 0) {
            if (cuttingPositionType == CUTTING_POSITION_RIGHT) {//裁剪位置在右侧
                // The right-side crop passes the amount as the last argument, the left-side crop
                // as the second, and both sides as both.
                data = JcImageSdkApi.imageCrop(dateStr, 0, 0, 0, screenClipping);
            } else if (cuttingPositionType == CUTTING_POSITION_LEFT) {//裁剪位置在左侧
                data = JcImageSdkApi.imageCrop(dateStr, 0, screenClipping, 0, 0);
            } else if (cuttingPositionType == CUTTING_POSITION_BOTH_SIDES) {//裁剪位置在左右两端
                data = JcImageSdkApi.imageCrop(dateStr, 0, screenClipping, 0, screenClipping);
            } else {
                // An unknown cutting type skips cropping even when clipping is nonzero and only
                // thresholds the margin-trimmed image.
                return getBitmapBase64(source, dateStr);
            }
            return getBitmapBase64(source, new String(data));
        }
        return getBitmapBase64(source, dateStr);
    }

    /**
     * 灰化图片数据
     *
     * @param source 图片数据
     * @param base64 字符串
     * @return 灰化图片
     */
    private static Bitmap getBitmapBase64(Bitmap source, String base64) {
        // Thresholds at 127, the same value CommonBitmapUtil.getThreshValue returns, and the
        // returned Base64 text is then decoded.
        byte[] data = JcImageSdkApi.thresholdImageProcess(base64, false, 1.0, 127, true);
        String dateStr = new String(data);
        Bitmap newBitmap = null;//base64ToBitmap
        if ((newBitmap = Base64BitmapUtil.base64ToBitmap(dateStr)) != null) {
            return newBitmap;
        }
        // If decoding yields null, the unprocessed input is returned, so callers cannot tell that
        // trimming and thresholding did not apply.
        return source;
    }
}
