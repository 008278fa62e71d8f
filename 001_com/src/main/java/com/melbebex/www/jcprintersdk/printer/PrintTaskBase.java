/*
 * Abstract base for print tasks: it holds the job callback, a pause/resume state guarded by a
 * shared lock, and a main-thread Handler, while most drawing and paging methods of PrintTask are
 * empty here. generatePageData runs prepareImageInfo, which parses the nested
 * "printerImageProcessingInfo" object, checks and converts margins with applyMargin, and adds an
 * imageCrop array from the subclass's computeImageCrop plus the dots-per-mm value. The augmented
 * JSON then goes to BitmapFileUtils.genBitmap. Subclasses supply mm2Pix, getDotsPerMm and
 * computeImageCrop. prepareImageInfo reports errors through callback, so startJob(callback) is
 * expected to run first.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PrintTaskBase implements PrintTask {
    /**
     * Bound to the main looper, so any runnable posted here runs on the UI thread whichever thread
     * built the task.
     */
    public Handler mainHandler;
    public PrintCallback callback;
    /**
     * markPaused also gives state 4 its own branch.
     */
    public int printState = 0; // 1 after resume, 2 after pause
    public boolean jobStarted = false;
    public int printQuantity = 0;
    /**
     * Monitor for the write of printState in markPaused's locked branch.
     */
    public final Object lock = new Object();
    /**
     * Passed to computeImageCrop as the density argument; it stays 1 unless a subclass changes it.
     */
    public int dpiFactor = 1;

    public PrintTaskBase() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void postEmptyTask() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void postEmptyTaskAt(final int qty) {
        mainHandler.post(() -> {

        });
    }

    @Override
    public void pause(InputStream inStream, OutputStream outStream) {
        markPaused();
    }

    /**
     * Sets printState to 2 and calls onPause(true) when a callback is set. Only the branch taken
     * differs between state 4 and other states.
     */
    public void markPaused() {
        if (printState == 4) { // state 4 is switched without taking the lock
            printState = 2;
            if (callback != null)
                callback.onPause(true);
        } else {
            // The callback is invoked after the synchronized block, so the lock is not held during
            // client code.
            synchronized (lock) {
                printState = 2;
            }
            if (callback != null) {
                callback.onPause(true);
            }
        }
    }

    @Override
    public void resume(InputStream inStream, OutputStream outStream) {
        // The streams are ignored and the state is written without taking lock.
        printState = 1;
    }

    @Override
    public void startJob(@NonNull PrintCallback callback) {
        // Replaces any earlier callback and clears jobStarted, so each new job must call
        // markJobStarted again.
        this.callback = callback;
        jobStarted = false;
    }

    public boolean markJobStarted() {
        jobStarted = true;
        // Always returns true.
        return true;
    }

    @Override
    public void startJob(double labelWidthByMM, double labelHeightByMM, int printDirection,
                         double horizontalOffsetByIN, double verticalOffsetByIN,
                         double horizontalOffsetByMM, double verticalOffsetByMM) {
    }

    /**
     * Returns true only when both strings are non-empty and each parses as a JSON object, so null,
     * "" or a top-level array such as "[]" gives false.
     */
    public boolean isValidJson(String imageInfo, String printTemplate) {
        if (TextUtils.isEmpty(imageInfo) || TextUtils.isEmpty(printTemplate)) {
            return false;
        } else {
            try {
                new JSONObject(imageInfo);
                new JSONObject(printTemplate);
                return true;
            } catch (JSONException e) {
                // invalid JSON is reported as false
            }
            return false;
        }
    }

    @Override
    public void startPage(Canvas canvas, int qty) {

    }

    @Override
    public void endPage(int qty) {

    }

    @Override
    public void setTotalQuantityOfPrints(int copies) {

    }

    @Override
    public void commitJob(boolean labelCutMode, int labelConsumableCopies, int labelIndex, String taskName, OutputStream outStream, InputStream inStream, PrintCallback callback) {

    }

    @Override
    public void drawText(Canvas canvas, String text, double left, double top, double width, double height, double fontTwipSize,
                         double lineSpacing, float rotation, byte vertical, int limitWidth, int spacing, boolean allPrintLable, String typefacePath) {

    }

    @Override
    public void drawText(Canvas canvas, String text, double left, double top, double width, double height, double fontTwipSize,
                         double lineSpacing, float rotation, byte vertical, int limitWidth, int spacing, boolean allPrintLable, Typeface typeface) {

    }

    @Override
    public void drawBarCode(Canvas canvas, String content, int BarcodeType, double left, double top, double width, double height,
                            double lineWidth, double fontTwipSize, int rotation, int isShownText) {

    }

    @Override
    public void drawQrCode(Canvas canvas, String qrContent, double left, double top, double width, int rotation) {

    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double left, double top, double width, double height, int color) {

    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double lineWidth, int lineType) {

    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double midX, double midY, double endX, double endY, double lineWidth, int lineType) {

    }

    @Override
    public void drawRectangle(Canvas canvas, double beginPointX, double beginPointY, double endPointX, double endPointY, double lineWidth, int rectangleRoundAngle, int rectangleColor) {

    }

    @Override
    public void drawRectangle(Canvas canvas, double startPointX, double widthPoint, double heightPoint, double roundAngle, double rotation, double angleTangent, double lineWidth, int lineType, int rectangleColor) {

    }

    @Override
    public void drawRoundRect(Canvas canvas, double beginPointX, double beginPointY, double endPointX, double endPointY, double rectangleAngle, double lineWidth, int rectangleRoundAngle, int rectangleColor) {

    }

    @Override
    public void drawRoundRect(Canvas canvas, double startPointX, double startPointY, double width, double height, double radius, double lineWidth, double angle, double rotation, int lineType, int color) {

    }

    @Override
    public void drawCircle(Canvas canvas, double startPointX, double startPointY, double radius, double lineWidth, int circleColor) {

    }

    @Override
    public void drawCircle(Canvas canvas, double startPointX, double startPointY, double a, double b, double angle, double lineWidth, int color) {

    }

    @Override
    public void drawOval(Canvas canvas, double startPointX, double startPointY, double a, double b, double lineWidth, int circleColor, int ovalPathEffect) {

    }

    @Override
    public void drawOval(Canvas canvas, double centerPointX, double centerPointY, double a, double b, double startAngle, double angle, double lineWidth, int color, int lineType) {

    }

    @Override
    public abstract int mm2Pix(double length);

    public int parsePrintQuantity(String imageInfo) {
        // Stores the count in printQuantity as well as returning it. A missing key or bad JSON
        // fails with the parser's JSONException.
        return printQuantity = new JSONObject(imageInfo).getJSONObject("printerImageProcessingInfo").getInt("printQuantity");
    }

    @Override
    public Bitmap getPreview() {
        // No preview is produced at this level.
        return null;
    }

    public abstract int getDotsPerMm();

    public void reportError(final int errorCode) {
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

    /**
     * 生成单页页打印数据
     */
    @Override
    public Object generatePageData(String filePath, String imageInfo, int printQuantity) {
        //加入位图实际尺寸信息
        JSONObject imageInfoObj = prepareImageInfo(filePath,imageInfo);
        // A null result means prepareImageInfo has already passed the error code to callback.
        if (imageInfoObj == null)
            return null;
        // The returned object is the outer JSON, and its nested object was modified in place, so
        // toString carries the margin, imageCrop and printMultiple additions.
        return BitmapFileUtils.genBitmap(filePath,imageInfoObj.toString());
    }

    /**
     * 计算出血线
     *
     * @param imageInfo
     */
    public void applyMargin(JSONObject imageInfo, int widthMM, int heightMM) {
        // With "margin" present, it needs exactly four non-negative millimetre values, converts
        // them to dots with mm2Pix, and rejects them if they leave no printable area; all failures
        // use error 5376.
        if (imageInfo.has("margin")) {
            JSONArray margins = imageInfo.getJSONArray("margin");
            // Here orientation is read with getInt, so it is required whenever margin is given,
            // although prepareImageInfo treats it as optional.
            int orientation = imageInfo.getInt("orientation");
            if (margins.length() != 4)
                throw new JCPrinter.PrinterException(5376);
            float[] m = new float[4];
            for (int i = 0; i < margins.length(); i++) {
                double px = margins.getDouble(i);
                if (px < 0)
                    throw new JCPrinter.PrinterException(5376);
                m[i] = (float) mm2Pix(px); //单位：点
            }

            // Page size in dots is millimetres times dots per mm, so a 50 mm width at 8 dots/mm
            // gives 400.
            int pageWidth = widthMM * getDotsPerMm();
            int pageHeight = heightMM * getDotsPerMm();

            // the margins must leave a non-empty printable area
            if (orientation !=0 && orientation!=180) {
                // For orientations other than 0 and 180, margins 0 and 2 are checked against width
                // and margins 1 and 3 against height; for 0 and 180 the axes are swapped. Example:
                // orientation 0, height 240, m[0]=m[2]=130 gives 260 >= 240, so it throws.
                if (pageWidth <= m[0] + m[2] || pageHeight <= m[1] + m[3])
                    throw new JCPrinter.PrinterException(5376);
            } else {
                if (pageHeight <= m[0] + m[2] || pageWidth <= m[1] + m[3])
                    throw new JCPrinter.PrinterException(5376);
            }

            for (int i = 0; i < margins.length(); i++) {
                // Overwrites the millimetre values in place with the float dot values, so later
                // readers see dots.
                margins.put(i, m[i]);
            }
        } else {
            JSONArray margins = new JSONArray();
            // Without a margin key, [0,0,0,0] is added so downstream code always finds four
            // entries.
            margins.put(0).put(0).put(0).put(0);
            imageInfo.put("margin", margins);
        }
    }

    public abstract int[] computeImageCrop(int rotation, int imageWidth, int imageHeight, int density);

    /**
     * 将图片信息json中的printerImageProcessingInfo信息提出，并加入位图实际尺寸信息
     */
    @Nullable
    public JSONObject prepareImageInfo(@NonNull String filePath, @NonNull String imageInfo) {
        JSONObject imageObj;
        try {
            imageObj = new JSONObject(imageInfo);
            JSONObject imageInfoObj = imageObj.getJSONObject("printerImageProcessingInfo");
            // Width and height are read as ints, so a fractional millimetre value is truncated.
            int labelWidthMM = imageInfoObj.getInt("width");
            int labelHeightMM = imageInfoObj.getInt("height");
            // Orientation defaults to 0 when the key is absent.
            int dir = 0;
            if (imageInfoObj.has("orientation"))
                dir = imageInfoObj.getInt("orientation");
            // Mutates imageInfoObj, which is nested inside imageObj, so imageObj reflects the
            // changes.
            applyMargin(imageInfoObj, labelWidthMM, labelHeightMM);// 用户参数生成的出血区域

            // 按方向重新计算出血线
            final int[] imageSize;
            // The crop is computed from the label size in pixels and dpiFactor, using the
            // orientation read above.
            imageSize = computeImageCrop(dir,
                    mm2Pix(labelWidthMM), mm2Pix(labelHeightMM), dpiFactor);
            imageInfoObj.put("imageCrop", new JSONArray(imageSize));
            // printMultiple records the dots-per-mm factor for the bitmap generator.
            imageInfoObj.put("printMultiple", getDotsPerMm());
        } catch (JSONException e) {
            e.printStackTrace();
            // This PrinterException is not caught by the sibling catch below, so JSON errors
            // propagate to the caller with code 1540 instead of reaching the callback.
            throw new JCPrinter.PrinterException(1540);
        } catch (JCPrinter.PrinterException e){
            // Validation errors from applyMargin go to callback, and null tells generatePageData
            // to stop.
            callback.onError(e.errorCode);
            return null;
        }
        return imageObj;
    }
}
