/*
 * Image helpers: convert bitmaps to gray, scale them with a Matrix or by nearest-neighbour
 * sampling, pick a gray threshold from the histogram, and split one pixel row into black points
 * and all points. The static sBoundAries, set through setBoundAries, is shared by every caller and
 * decides which pixels getGrayPointInLine counts as black. getThreshValue computes a threshold but
 * does not store it; it runs getHistogram and then getThreshold over one gray pixel array.
 */
package com.melbebex.www.jcapi.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    public static void saveBitmap(Bitmap mBitmap){
        try {
            File filePic;
            // Each call writes to the same fixed path, replacing the earlier output; write errors
            // are only printed.
            filePic = new File("/sdcard/123"+".jpg");
            FileOutputStream fos = new FileOutputStream(filePic);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setBoundAries(int boundAries) {
        sBoundAries = boundAries;
    }

    /**
     * Pixels whose computed gray is strictly below this value count as black; the default 127
     * splits 0 to 255 near the middle.
     */
    private static int sBoundAries = 127;

    /**
     * One pixel of a scanned row: its column and, as created here, a gray of 0 for black or 255
     * for white.
     */
    public static class ImageData{
        private int x;
        private int gray;

        ImageData(int x, int gray){
            this.x = x;
            this.gray = gray;
        }

        public int getX(){
            return x;
        }

        public int getGray(){
            return gray;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ImageData){
                ImageData imageData = (ImageData) obj;
                if (imageData.x == this.x && imageData.gray == this.gray) return true;
            }
            // Objects that differ in x or gray, or are not ImageData, fall back to identity
            // equality.
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = result * 31 + x;
            result = result * 31 + gray;
            return result;
        }
    }

    //灰度

    /**
     * 黑白灰
     * @param bitmap Bitmap
     * @return Bitmap
     */
    public static Bitmap getGrayBitmap(Bitmap bitmap) {
        //创建一个空白的位图，大小与原来的一样
        Bitmap bmpGray = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        //创建一块画布
        Canvas c = new Canvas(bmpGray);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        //把饱和度设置为0，就成为了黑白照了
        cm.setSaturation(0);
        // Zero saturation maps each color to its luminance, and drawing through this paint writes
        // the gray copy onto the blank bitmap.
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(bitmap, 0, 0, paint);
        return bmpGray;
    }

    /**
     * 调整Bitmap大小
     * @param bitmap Bitmap
     * @param w int
     * @param h int
     * @return Bitmap
     */
    public static Bitmap resizeImage(Bitmap bitmap, int w, int h)
    {
        Bitmap BitmapOrg = bitmap;
        int width = BitmapOrg.getWidth();
        int height = BitmapOrg.getHeight();
        int newWidth = w;
        int newHeight = h;

        // Each factor is target size over source size, so 200x100 to 400x50 gives 2.0 and 0.5; the
        // float cast avoids integer division, which would turn 0.5 into 0.
        float scaleWidth = ((float)newWidth)/width;
        float scaleHeight = ((float)newHeight)/height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // The matrix is applied to the whole source, and true turns on filtering while scaling.
        Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0,
                width, height, matrix, true);
        return resizedBitmap;
    }


    /**
     * 获取一行中的黑点数据及全部点数据
     * @param bitmap Bitmap
     * @param width int
     * @param y int
     * @return List<List<ImageData>>
     */
    public static List<List<ImageData>> getGrayPointInLine(Bitmap bitmap, int width, int y){
        List<ImageData> blackData = new ArrayList<>();
        List<ImageData> blackDataArea01 = new ArrayList<>();
        List<ImageData> blackDataArea02 = new ArrayList<>();
        List<ImageData> blackDataArea03 = new ArrayList<>();
        List<ImageData> allData = new ArrayList<>();
        List<List<ImageData>> data = new ArrayList<>();

        ImageData imageData;
        // width must not exceed the bitmap width, because getPixel throws for columns outside it.
        for (int i = 0; i < width; i++) {
            int col = bitmap.getPixel(i, y);
            // Gray is 0.3 R + 0.59 G + 0.11 B, truncated; R, G and B of 100 give about 100, below
            // the default 127, so that pixel counts as black.
            short gray = (short) (((col & 0xff0000) >> 16) * 0.3f + ((col & 0xff00) >> 8) * 0.59f + (col & 0xff) * 0.11f);
            if (gray < sBoundAries) {
                imageData = new ImageData(i, 0);
                blackData.add(imageData);
                // Black points are also split by column into three bands: 0 to 191, 192 to 383,
                // and 384 upward. The same ImageData object goes into blackData, its band and
                // allData.
                if (i <192) {
                    blackDataArea01.add(imageData);
                }else if (i <384){
                    blackDataArea02.add(imageData);
                }else{
                    blackDataArea03.add(imageData);
                }
            } else {
                imageData = new ImageData(i, 255);
            }
            allData.add(imageData);
        }
        // The result order is fixed and callers index by it: 0 black points, 1 all points, then
        // the three column bands.
        data.add(blackData);
        data.add(allData);
        data.add(blackDataArea01);
        data.add(blackDataArea02);
        data.add(blackDataArea03);

        return data;
    }

    /**
     * 获取图片的阈值
     * @param bitmap
     * @param  width
     * @param  height
     * @return 阈值
     */

    public static int getThreshValue(Bitmap bitmap, int width, int height) {

        // width and height must fit inside the bitmap, because getPixels throws when the requested
        // area exceeds it.
        int[] inPixels = new int[width * height];

        bitmap.getPixels(inPixels, 0, width, 0, 0, width, height);

        for (int i = 0, total = width * height; i < total; i++) {

            int color = inPixels[i];

            int r = Color.red(color);

            int g = Color.green(color);

            int b = Color.blue(color);

            int a = Color.alpha(color);

            int gray = (int) (((float) r) * 0.3f + ((float) g) * 0.59f + ((float) b) * 0.11f);

            // Each pixel becomes gray in all three channels with its alpha kept, so getHistogram
            // can read the red channel as the gray level.
            inPixels[i] = Color.argb(a, gray, gray, gray);

        }

        int[] histogram = getHistogram(width, height, inPixels);

        return getThreshold(width, height, histogram);
    }


    /**
     * 获取阈值
     * @param width
     * @param height
     * @param histogram
     * @return
     */

    private static int getThreshold(int width, int height, int[] histogram) {

        // Each candidate level i splits the histogram into background below i and foreground from
        // i up. variance[i] is the within-class variance: each class's variance weighted by its
        // share of pixels, with an empty class adding 0.
        double total = width * height;

        double[] variance = new double[256];

        for (int i = 0; i < variance.length; i++) {

            double singleBack = 0, sumPlusBack = 0, backProportion = 0, averageBack = 0, varianceBack = 0;

            double singleFore = 0, sumPlusFore = 0, foreProportion = 0, averageFore = 0, varianceFore = 0;

            for (int j = 0; j < i; j++) {

                singleBack += histogram[j];

                sumPlusBack += histogram[j] * j;

            }

            backProportion = singleBack / total;

            averageBack = singleBack == 0 ? 0 : sumPlusBack / singleBack;

            for (int j = 0; j < i; j++) {

                varianceBack += Math.pow(j - averageBack, 2) * histogram[j];

            }

            varianceBack = singleBack == 0 ? 0 : varianceBack / singleBack;

            for (int j = i; j < histogram.length; j++) {

                singleFore += histogram[j];

                sumPlusFore += histogram[j] * j;

            }

            foreProportion = singleFore / total;

            averageFore = singleFore == 0 ? 0 : sumPlusFore / singleFore;

            for (int j = i; j < histogram.length; j++) {

                varianceFore += Math.pow(j - averageFore, 2) * histogram[j];

            }

            varianceFore = singleFore == 0 ? 0 : varianceFore / singleFore;

            variance[i] = backProportion * varianceBack + foreProportion * varianceFore;

        }

        // The lowest value wins, and ties keep the smaller level because only a strictly smaller
        // value replaces minValue. For an image half at 0 and half at 255, every level from 1 to
        // 255 gives 0, so 1 is returned.
        double minValue = variance[0];

        int minValuePosition = 0;

        for (int i = 1; i < variance.length; i++) {

            if (minValue > variance[i]) {

                minValue = variance[i];

                minValuePosition = i;

            }

        }

        return minValuePosition;

    }


    private static int[] getHistogram(int width, int height, int[] inPixels) {
        int[] histogram = new int[256];

        for (int row = 0; row < height; row++) {

            for (int col = 0; col < width; col++) {

                int index = row * width + col;

                int r = (inPixels[index] & 0xff0000) >> 16;// 获取RGB

                histogram[r]++;// 统计图像的直方图

            }

        }

        return histogram;

    }


    public static Bitmap flex(Bitmap bitmap, int newWidth, int newHeight){
        float wScale = (float) newWidth / bitmap.getWidth();
        float hScale = (float) newHeight / bitmap.getHeight();

        // A zero or negative target size gives a non-positive scale, for which the private
        // overload returns null.
        return flex(bitmap, wScale, hScale);
    }


    private static Bitmap flex(Bitmap bm, float wScale, float hScale) {
        if (wScale <= 0 || hScale <= 0) {
            return null;
        }

        float wInverseScale = 1 / wScale;
        float hInverseScale = 1 / hScale;

        int width = bm.getWidth();
        int height = bm.getHeight();

        // The output size is recomputed from the scales by truncation.
        int newWidth = (int) (width * wScale);
        int newHeight = (int) (height * hScale);
        int[] oldPixels = new int[width * height];
        bm.getPixels(oldPixels, 0, width, 0, 0, width, height);

        int[] newPixels = new int[newWidth * newHeight];
        for (int h = 0; h < newHeight; h++) {
            for (int w = 0; w < newWidth; w++) {
                // Nearest-neighbour sampling: each output pixel copies the source pixel at its
                // inverse-scaled, truncated position. Shrinking width 4 to 2 gives an inverse
                // scale of 2, so output columns 0 and 1 take source columns 0 and 2.
                newPixels[h * newWidth + w] = oldPixels[(int) (hInverseScale * h) * width + (int) (wInverseScale * w)];
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(newPixels, 0, newWidth, 0, 0, newWidth, newHeight);
        return bitmap;
    }


}
