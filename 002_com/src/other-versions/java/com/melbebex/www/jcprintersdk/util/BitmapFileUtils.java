/*
 * Prepares label images for printing through the JcImageSdkApi image library. genBitmap turns a
 * file into a gray bitmap. getTrimmingData applies margins, crops the excess width that
 * getTrimming computes on the chosen side or sides, and then thresholds the result. Images pass
 * between the library and Android as Base64 text through Base64BitmapUtil.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.jingchen.jcimagesdk.ImageParam;
import com.jingchen.jcimagesdk.JcImageSdkApi;

public class BitmapFileUtils {
    public static int CUTTING_POSITION_LEFT = 1;
    public static int CUTTING_POSITION_RIGHT = 2;
    public static int CUTTING_POSITION_BOTH_SIDES = 3;

    // B11/B50 最大标签宽度
    public static int MAX_LABEL_WIDTH_B11_B50 = 48;

    /**
     * 通过bitmap文件地址生成打印用的灰度图
     * @param filePath bitmap文件地址
     * @return 生成的图片，无数据时返回null
     */
    public static Bitmap genBitmap(@NonNull String filePath, String printerMac) {
        ImageParam imageParam = JcImageSdkApi.generatePrintData(filePath, printerMac);
        if (imageParam == null || imageParam.data == null || imageParam.channels <= 0 || imageParam.width <= 0 || imageParam.height <= 0) {
            return null;
        }
        // Only the first channel of each pixel is kept and copied into R, G and B; e.g. 3-channel
        // data of length 30 gives 10 gray pixels.
        int[] colors = new int[imageParam.data.length / imageParam.channels];
        int color;
        for (int i = 0; i < colors.length; i++) {
            color = ByteUtil.byte2int(imageParam.data[i * imageParam.channels]);
            colors[i] = Color.rgb(color, color, color);
        }
        return Bitmap.createBitmap(colors, imageParam.width, imageParam.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 计算裁剪数值
     * @param cuttingPosition 裁剪方式
     */
    public static int getTrimming(int printRotate, int bitmapWidth, int bitmapHeight, int cuttingPosition, int stickerMaxWidth) {
        int clipping = 0;

        // At 90 or 270 degrees the height, not the width, is measured against the limit.
        if (cuttingPosition == CUTTING_POSITION_BOTH_SIDES) {

            if (printRotate == 90 || printRotate == 270) {
                if (bitmapHeight != stickerMaxWidth) {
                    // Half the excess is cut from each side, rounded up: a width of 405 against
                    // 384 gives ceil(10.5) = 11.
                    clipping = (int) Math.ceil((bitmapHeight - stickerMaxWidth) / 2.0F);
                }
            } else {
                if (bitmapWidth != stickerMaxWidth) {
                    clipping = (int) Math.ceil((bitmapWidth - stickerMaxWidth) / 2.0F);
                }
            }
        } else {
            if (printRotate == 90 || printRotate == 270) {
                int diffWidth = bitmapHeight - stickerMaxWidth;
                if (diffWidth > 0) {
                    // One side takes the whole excess, and a bitmap within the limit gives 0.
                    clipping = diffWidth;
                }
            } else {
                int diffWidth = bitmapWidth - stickerMaxWidth;
                if (diffWidth > 0) {
                    clipping = diffWidth;
                }
            }
        }
        return clipping;
    }

    /**
     * 去白边工具类
     * @param printRotate 打印方向
     * @param bitmapWidth 打印图片宽度 像素
     * @param bitmapHeight 打印图片高度 像素
     * @param bitmap 图片
     * @param cuttingPosition 裁剪方式 1：左 2：右 3：两边
     * @param scaleIndex 图片的倍数
     * @param stickerSupportMaxWidth 打印机支持的最大宽度
     */
    public static Bitmap getTrimmingData(int printRotate, int bitmapWidth, int bitmapHeight,
                                 Bitmap bitmap,int pt,int pr,int pd,int pl,float scaleIndex,int stickerSupportMaxWidth,int cuttingPosition) {
        if (bitmap == null) {
            return null;
        }
        // The pt, pr, pd and pl margins are applied first, and the returned bytes are read as
        // Base64 text for the library calls that follow.
        byte[] data = JcImageSdkApi.imageMarginPro(Base64BitmapUtil.bitmapToBase64(bitmap),pt,pr,pd,pl);
        String base64Data = new String(data);

        // The width limit scales with the truncated scaleIndex plus one, e.g. scaleIndex 1.5 with
        // a max width of 384 gives 2 * 384 = 768.
        int clipping = getTrimming(printRotate, bitmapWidth, bitmapHeight, cuttingPosition, (((int) scaleIndex) + 1) * stickerSupportMaxWidth);
        // When there is nothing to cut, or cuttingPosition is not one of the three known values
        // below, only thresholding follows.
        if (clipping == 0) {
            return getBitmapBase64(bitmap, base64Data);
        }

        if (cuttingPosition == CUTTING_POSITION_RIGHT) {//不回中
            data = JcImageSdkApi.imageCrop(base64Data, 0, 0, 0, clipping);
        } else if (cuttingPosition == CUTTING_POSITION_LEFT) {
            data = JcImageSdkApi.imageCrop(base64Data, 0, clipping, 0, 0);
        } else if (cuttingPosition == CUTTING_POSITION_BOTH_SIDES) {
            data = JcImageSdkApi.imageCrop(base64Data, 0, clipping, 0, clipping);
        } else {
            return getBitmapBase64(bitmap, base64Data);
        }
        String base64Last = new String(data);
        return getBitmapBase64(bitmap, base64Last);
    }

    /**
     * 最终data获取bitmap
     */
    private static Bitmap getBitmapBase64(Bitmap bitmap, String base64Data) {
        // Thresholds at 127; if the result does not decode, the original untrimmed bitmap is
        // returned instead.
        byte[] imageDatas = JcImageSdkApi.thresholdImageProcess(base64Data, false, 1.0, 127, true);
        Bitmap imageResult = Base64BitmapUtil.base64ToBitmap(new String(imageDatas));
        if (imageResult != null) {
            return imageResult;
        }
        return bitmap;
    }
}
