/*
 * Builds the monochrome page bitmap for a print job in one of two ways. From an image file, the
 * JSON print info is parsed, its millimetre margins are checked and turned into pixels, a crop
 * rectangle and the print multiple are added, and BitmapFileUtils renders the result. From raw
 * 4-byte pixels, the subclass crop rectangle trims the image, inset margins are painted white, the
 * rest becomes black or white, and a Bitmap is created. Subclasses supply the print multiple, the
 * maximum width, the crop rectangle and the mm-to-pixel conversion. startJob must run before the
 * JSON path, because that path reports errors through the stored callback.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础打印任务类
 * 处理页面图像参数并生成打印位图
 */
public abstract class BasePrintTask2 implements PrintTask {
    public Handler handler;
    public int printedCount = 0;
    public final Object lock = new Object();
    public boolean jobStarted = false;
    /**
     * Passed unchanged to getMarginRect on both paths; nothing in this class changes it.
     */
    public int dpi = 1;
    public PrintCallback printCallback;

    // 抽象方法，由子类实现特定设备的打印逻辑
    public abstract int getPrintMultiple();

    public abstract int getMaxWidth();

    public abstract int[] getMarginRect(int rotation, int totalWidth, int totalHeight, int dpi);

    @Override
    public abstract int mm2Pix(double mm);

    public BasePrintTask2() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void startJob(@NonNull PrintCallback printCallback) {
        // Replaces any earlier callback and clears jobStarted; parseImageProcessingInfo later
        // calls printCallback without a null check.
        this.printCallback = printCallback;
        jobStarted = false;
    }

    public boolean markJobStarted() {
        jobStarted = true;
        return true;
    }

    public void notifyError(int errorCode) {
        if (printCallback != null) printCallback.onError(errorCode);
    }

    @Override
    public Object generatePageData(String imagePath, String printInfoJsonStr, int pageIndex) {
        JSONObject jsonObject = parseImageProcessingInfo(printInfoJsonStr);
        // Null means the info failed validation, and the callback has already received the error
        // code.
        if (jsonObject == null) return null;
        return BitmapFileUtils.genBitmap(imagePath, jsonObject.toString());
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {

    }

    /**
     * The pixel buffer needs 4 bytes for each of originWidth x originHeight pixels, so 100 x 50
     * needs at least 20000 bytes; a shorter buffer throws error code 6656.
     */
    @Override
    public Object generatePageData(int pageIndex, byte[] pixelData,
                                   int originWidth, int originHeight,
                                   int mTopMargin, int mLeftMargin, int mBottomMargin, int mRightMargin, int rotation) {
        // 每个像素占 4 字节
        if (pixelData.length < originWidth * 4 * originHeight) {
            throw new JCPrinter.PrinterException(6656);
        }
        // Rotation 0 is passed here. Index 0 trims rows at the top, 1 columns at the left, 2 rows
        // at the bottom and 3 columns at the right. For example, width 100 with entries 1 and 3
        // both 2 keeps columns 2 to 97, so right is 98 and each row yields 96 bytes.
        int[] marginRect = getMarginRect(0, originWidth, originHeight, dpi);
        int right = originWidth - marginRect[3];
        int bottom = originHeight - marginRect[2];
        // 最终打印数据缓冲区
        ByteBuffer byteBuffer = ByteBuffer.allocate((right - marginRect[1]) * (bottom - marginRect[0]));
        // Margins are whole millimetres converted by mm2Pix. Each pair must fit inside the full
        // image, with equality allowed, and none may be negative; otherwise error code 5376 is
        // thrown.
        if ((mm2Pix(mLeftMargin) + mm2Pix(mRightMargin) <= originWidth) &&
                (mm2Pix(mTopMargin) + mm2Pix(mBottomMargin) <= originHeight) &&
                mTopMargin >= 0 && mLeftMargin >= 0 && mBottomMargin >= 0 && mRightMargin >= 0) {
            for (int h = 0; h < originHeight; h++) {
                for (int w = 0; w < originWidth; w++) {
                    // Pixels outside the crop rectangle are skipped and add no byte to the buffer.
                    if ((marginRect[1] <= w && w < right) && (marginRect[0] <= h && h < bottom)) {
                        int i = (w + h * originWidth) * 4;
                        int g = pixelData[i + 1] & 0xFF;
                        int b = pixelData[i + 2] & 0xFF;
                        int a = pixelData[i + 3] & 0xFF;
                        // Byte 0 of the pixel is not read. A pixel becomes 1 only when bytes 1, 2
                        // and 3 are all 255, and 0 otherwise.
                        final int color = (g == 255 && b == 255 && a == 255) ? 1 : 0;
                        // 打印区域margin判断
                        final boolean insetMargins = ((w < marginRect[1] + mm2Pix(mLeftMargin) || w > right - mm2Pix(mRightMargin)) || (h < marginRect[0] + mm2Pix(mTopMargin) || h > bottom - mm2Pix(mBottomMargin)));
                        // A kept pixel counts as margin when it lies left of crop-left plus the
                        // left margin or right of right minus the right margin, and the same test
                        // applies to rows. For example, right 98 with a 3-pixel right margin marks
                        // columns 96 and 97, while column 95 keeps its content.
                        if (insetMargins) {
                            byteBuffer.put((byte) 0xFF); // 绘制margin
                        } else {
                            byteBuffer.put((byte) color); // 真正要打印的内容
                        }
                    }
                }
            }
        } else {
            throw new JCPrinter.PrinterException(5376);
        }
        ImageParam imageParam = new ImageParam();
        imageParam.width = originWidth - marginRect[1] - marginRect[3];
        imageParam.height = originHeight - marginRect[0] - marginRect[2];
        imageParam.data = byteBuffer.array();
        PrintLog.logDebug(BasePrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + imageParam.height);
        // Width is checked only after the buffer is filled. A width above getMaxWidth, or a zero
        // or negative width or height, gives error code 6147.
        if (imageParam.width > getMaxWidth()) throw new JCPrinter.PrinterException(6147);
        if (imageParam.width <= 0 || imageParam.height <= 0) throw new JCPrinter.PrinterException(6147);
        int[] pixels = new int[imageParam.data.length];
        for (int i = 0; i < pixels.length; ++i) {
            // A 0 byte becomes black and any other byte white, so both a thresholded 1 and a
            // margin 0xFF print white.
            int color = imageParam.data[i] == 0
                    ? Color.rgb(0, 0, 0)
                    : Color.rgb(255, 255, 255);
            pixels[i] = color;
        }
        return Bitmap.createBitmap(pixels, imageParam.width, imageParam.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Rewrites the margin array in place, from millimetres to pixel floats, or adds [0,0,0,0] when
     * it is absent. When margins are present, orientation is required, and getInt throws
     * JSONException without it. Exactly four non-negative entries are required, else error code
     * 5376 is thrown.
     */
    public void applyMargins(JSONObject printerImageProcessingInfo, int width, int height) throws JSONException {
        if (printerImageProcessingInfo.has("margin")) {
            JSONArray marginJsonArray = printerImageProcessingInfo.getJSONArray("margin");
            int rotation = printerImageProcessingInfo.getInt("orientation");
            if (marginJsonArray.length() != 4) throw new JCPrinter.PrinterException(5376);
            float[] rect = new float[4];
            for (int i = 0; i < marginJsonArray.length(); i++) {
                double drawMargin = marginJsonArray.getDouble(i);
                if (drawMargin < 0) throw new JCPrinter.PrinterException(5376);
                rect[i] = mm2Pix(drawMargin);
            }
            // For example, height 30 with multiple 8 gives 240, so the top and bottom margins must
            // total less than 240 pixels.
            int pageHeight = height * getPrintMultiple(); // 乘以打印倍率
            int pageWidth = width * getPrintMultiple();
            // At 0 or 180 degrees, entries 0 and 2 are limited by height and entries 1 and 3 by
            // width; any other orientation swaps the limits. A sum equal to the size also fails.
            if (rotation == 0 || rotation == 180) {
                if (pageHeight <= rect[0] + rect[2] || pageWidth <= rect[1] + rect[3]) throw new JCPrinter.PrinterException(5376);
            } else {
                if (pageWidth <= rect[0] + rect[2] || pageHeight <= rect[1] + rect[3]) throw new JCPrinter.PrinterException(5376);
            }
            for (int i = 0; i < marginJsonArray.length(); i++) {
                marginJsonArray.put(i, rect[i]);
            }
        } else {
            JSONArray marginJsonArray = new JSONArray();
            marginJsonArray.put(0).put(0).put(0).put(0);
            printerImageProcessingInfo.put("margin", marginJsonArray);
        }
    }

    /**
     * Returns the whole outer object, with printerImageProcessingInfo enriched in place. Width and
     * height are required integers and are treated as millimetres when imageCrop is computed;
     * orientation defaults to 0.
     */
    @Nullable
    public JSONObject parseImageProcessingInfo(@NonNull String printInfoJsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(printInfoJsonStr);
            JSONObject printerImageProcessingInfo = jsonObject.getJSONObject("printerImageProcessingInfo");
            int originWidth = printerImageProcessingInfo.getInt("width");
            int originHeight = printerImageProcessingInfo.getInt("height");
            int rotation = 0; // 打印方向
            if (printerImageProcessingInfo.has("orientation"))
                rotation = printerImageProcessingInfo.getInt("orientation");
            applyMargins(printerImageProcessingInfo, originWidth, originHeight);
            int[] imageCrop = getMarginRect(rotation, mm2Pix(originWidth), mm2Pix(originHeight), dpi);
            printerImageProcessingInfo.put("imageCrop", new JSONArray(imageCrop));
            printerImageProcessingInfo.put("printMultiple", getPrintMultiple());
            return jsonObject;
        } catch (JSONException e) {
            // The exception is logged and rethrown as error code 1540. The next catch does not
            // handle it, because it is thrown from inside this catch block.
            e.printStackTrace();
            throw new JCPrinter.PrinterException(1540);
        } catch (JCPrinter.PrinterException e) {
            // Validation errors from applyMargins or getMarginRect go to the callback instead, and
            // the method yields null.
            printCallback.onError(e.errorCode);
            return null;
        }
    }

}
