/*
 * Static helpers for Android bitmaps: scaling by matrix or by nearest-neighbour sampling, saving a
 * bitmap as JPEG, and a histogram-based threshold search. resizeImage scales through
 * Bitmap.createBitmap with a scale Matrix. flex copies the pixels into an int array and picks one
 * source pixel for each output pixel. getHistogram produces the 256-bin count array that
 * getThreshold scans, while getThreshValue uses neither and returns a constant. The methods share
 * no state and can be called in any order.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonBitmapUtil {
    /**
     * 获取二值化阈值，固定返回127
     *
     * @param bitmap 图片
     * @param width  图片宽度
     * @param height 图片高度
     * @return 阈值
     */
    public static int getThreshValue(Bitmap bitmap, int width, int height) {
        // All three arguments are ignored, so the result is the same for every image and no
        // histogram is computed.
        return 127;
    }

    /**
     * 计算阈值：取两区域加权方差之和最小的阈值
     *
     * @param imageWidth  图片宽度
     * @param imageHeight 图片高度
     * @param histData    直方图数据
     * @return 阈值
     */
    private static int getThreshold(int imageWidth, int imageHeight, int[] histData) {
        double minCount = 1e-6f; // 点数比较用的极小值
        // Each candidate's class weights w0 and w1 are bin counts divided by this total, so they
        // add to 1 only when the histogram sums to width times height.
        double totalPointCount = imageWidth * imageHeight;  // 总的点数
        int histLength = 256;

        // var[k] holds the weighted within-class variance score for threshold k, filled for every
        // k from 0 to 255.
        double[] var = new double[histLength];

        // 遍历阈值，从0->255, k就代表阈值
        for (int k = 0; k < histLength; k++) {
            double eCount = 0; // E0的点数
            double eHis = 0; // E0的灰度值总数
            double eVar = 0; // E0的方差累计
            // Class E0 takes bins 0..k-1, so for k = 0 it is empty and its weight w0 is 0.
            for (int i = 0; i < k; i++) { // E0包含的是小于阈值的数据
                eCount += histData[i]; // E0区域点数
                eHis += (i * histData[i]); // E0区域的灰度值累计数
            }
            double w0 = eCount / totalPointCount;
            boolean eCountAboveMin = eCount > minCount;
            double u0;
            if (eCountAboveMin) {
                u0 = 0;
            } else {
                u0 = (eHis / eCount);
            }
            for (int i = 0; i < k; i++) {
                eVar += Math.pow(i - u0, 2) * histData[i];
            }
            double var0;
            if (eCountAboveMin) {
                var0 = 0;
            } else {
                var0 = eVar / eCount;
            }

            double emeHis = 0; // E1的灰度值之和
            double emeVar = 0; // E1的方差累计
            double emeCount = 0; // E1的点数
            // E1 takes bins k..255, so the two loops together cover every bin exactly once; for k
            // = 0, E1 holds the whole histogram.
            for (int i = k; i < histData.length; i++) { // E1包含的是大于等于阈值的数据
                emeCount += histData[i]; // E1区域点数
                emeHis += (i * histData[i]); // E1区域的灰度值累计数
            }
            double w1 = emeCount / totalPointCount;
            boolean emeCountAboveMin = emeCount > minCount;
            double u1;
            if (emeCountAboveMin) {
                u1 = 0;
            } else {
                u1 = (emeHis / emeCount);
            }
            for (int i = k; i < histData.length; i++) {
                emeVar += Math.pow(i - u1, 2) * histData[i];
            }
            double var1;
            if (emeCountAboveMin) {
                var1 = 0;
            } else {
                var1 = emeVar / emeCount;
            }

            // The score is w0*var0 + w1*var1; e.g. w0 = 0.25, var0 = 4, w1 = 0.75, var1 = 8 gives
            // 1 + 6 = 7.
            var[k] = w0 * var0 + w1 * var1;
        }

        // 找到合适的阈值
        double minValue = var[0];
        int minIndex = 0;
        // The strict > keeps the first k on ties, so equal scores resolve toward the smaller
        // threshold.
        for (int k = 1; k < histLength; k++) {
            if (minValue > var[k]) {
                minValue = var[k];
                minIndex = k;
            }
        }
        return minIndex;
    }

    /**
     * 统计图片的直方图数据
     *
     * @param imageWidth  图片宽度
     * @param imageHeight 图片高度
     * @param pixels      像素数组
     * @return 直方图数据
     */
    private static int[] getHistogram(int imageWidth, int imageHeight, int[] pixels) {
        // There is one bin per 8-bit channel value, so any masked index 0..255 fits.
        int[] holo = new int[256];

        // Rows are read as packed with no padding: pixel (x, y) is at y*imageWidth + x, so pixels
        // must hold at least imageWidth*imageHeight entries.
        int stride = imageWidth;
        int index, offset;

        for (int y = 0; y < imageHeight; y++) {
            offset = y * stride;
            for (int x = 0; x < imageWidth; x++) {
                // 取red通道值作为灰度
                index = (pixels[offset + x] & 0xff0000) >> 16;
                holo[index]++;
            }
        }
        return holo;
    }

    /**
     * 调整图片大小
     *
     * @param bitmap 图片
     * @param dst_w  目标宽度
     * @param dst_h  目标高度
     * @return 调整后的图片
     */
    public static Bitmap resizeImage(Bitmap bitmap, int dst_w, int dst_h) {
        int src_w = bitmap.getWidth();
        int src_h = bitmap.getHeight();
        // The scales are ratios of target to source, e.g. 200x100 to 100x100 gives scale_w 0.5 and
        // scale_h 1.0; the float cast keeps integer division from truncating to 0.
        float scale_w = ((float) dst_w) / src_w;
        float scale_h = ((float) dst_h) / src_h;
        Matrix matrix = new Matrix();

        matrix.postScale(scale_w, scale_h);
        // Passing true requests filtered sampling, and the whole source rectangle is scaled, so
        // the result is dst_w x dst_h up to rounding.
        return Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix, true);
    }

    /**
     * 保存bitmap到指定路径
     *
     * @param bitmapOriginal 图片
     */
    public static void saveBitmap(Bitmap bitmapOriginal) {
        // Writes to one fixed file on external storage and replaces any earlier image there.
        File fmaeMap = new File("/sdcard/123.jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fmaeMap);
            // Quality 100 is the highest JPEG setting, and JPEG keeps no alpha channel.
            bitmapOriginal.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            // Write errors are only printed, so the caller gets no signal that saving failed.
            e.printStackTrace();
        }

    }

    /**
     * 图片缩放到宽w、高h
     *
     * @param bitmap 图片
     * @param w      目标宽度
     * @param h      目标高度
     * @return 缩放后的图片
     */
    public static Bitmap flex(Bitmap bitmap, int w, int h) {
        // Turns the target size into scale factors, e.g. a width of 300 from 100 gives sw 3.0; a
        // target of 0 or below makes the private overload return null.
        return flex(bitmap, (float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
    }

    /**
     * 图片缩放,，长宽变为原来的sw,sh倍
     *
     * @param bitmap 图片
     * @param sw     宽度缩放比例
     * @param sh     高度缩放比例
     * @return 缩放后的图片
     */
    private static Bitmap flex(Bitmap bitmap, float sw, float sh) {
        // Zero or negative factors would give an empty or negative size, so null is returned
        // instead.
        if (sw <= 0 || sh <= 0) {
            return null;
        }
        //缩放比例的反比
        float hf = 1 / sw;
        float vf = 1 / sh;
        //原始图片的尺寸
        int rw = bitmap.getWidth();
        int ow = bitmap.getHeight();
        //缓存原始图片像素到oButf数组中
        int[] oButf = new int[rw * ow];
        bitmap.getPixels(oButf, 0, rw, 0, 0, rw, ow);
        //新图片的尺寸
        int nw = (int) (rw * sw);
        int nh = (int) (ow * sh);
        //缓存新图片像素到nButf数组中
        int[] nButf = new int[nw * nh];
        int k = 0, p = 0, c = 0;
        //抽样
        for (int i = 0; i < nh; i++) {
            k = i * nw;
            // The source row is floor(i * vf), and its offset times rw is computed once per output
            // row.
            p = (int) (i * vf) * rw;
            for (int j = 0; j < nw; j++) {
                // Nearest-neighbour pick with no averaging: downscaling skips pixels and upscaling
                // repeats them, e.g. sw = 2 gives hf = 0.5, so columns 0 and 1 both read source
                // column 0.
                c = (int) (j * hf);
                nButf[j + k] = oButf[p + c];
            }
        }

        //生成新图片
        Bitmap obj = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
        obj.setPixels(nButf, 0, nw, 0, 0, nw, nh);
        return obj;
    }
}
