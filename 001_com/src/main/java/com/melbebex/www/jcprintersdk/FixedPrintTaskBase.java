/*
 * Fixed-size label print task for a 384-dot head at 8 dots per mm. Drawing methods take millimetre
 * geometry, convert each length with mm2Pix and pass the pixel values to CommonDraw, which paints
 * onto the caller's Canvas. getMargins combines getScaleFactor with BitmapFileUtils trimming to
 * build a four-entry margin array. sendPageStart talks to the printer through the inherited
 * outputStream, inputStream and callback. The hooks startJob, startPage, endPage,
 * setTotalQuantityOfPrints and drawBarCode accept their arguments but do nothing in this class.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.LogFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 固定标签打印任务基础类
 */
public class FixedPrintTaskBase extends BasePrintTask {

    public FixedPrintTaskBase() {
        super();
        new ArrayList<>();
    }

    /**
     * Takes the job size, orientation, shift and offsets but does no work here, so these values
     * are not stored or used by this class.
     */
    public void startJob(double width, double height, int orientation, double shiftX, double shiftY, double
            rightOffset, double bottomOffset) {
    }

    /**
     * 获取缩放因子
     *
     * @return 模式为 2 时返回 1.0，否则返回 0.0
     */
    public double getScaleFactor(int contiguousPrint) {
        double scale;
        // Any contiguousPrint other than 2, including 0 and negative values, falls into the
        // default branch.
        switch (contiguousPrint) {
            case 2:
                scale = 1.0f;
                break;
            default:
                scale = 0.0f;
        }

        return scale;
    }

    /**
     * Receives the page canvas and contiguous-print mode without drawing or sending anything;
     * endPage below is likewise empty.
     */
    public void startPage(Canvas canvas, int contiguousPrint) {
    }

    public void endPage(int contiguousPrint) {
    }

    /**
     * The quantity argument is ignored, so this class keeps no copy count of its own.
     */
    @Override
    public void setTotalQuantityOfPrints(int quantity) {
    }

    /**
     * Only a logging stub: a call writes a warning under the B21PrintTask tag and neither sends
     * data nor invokes printCallback.
     */
    @Deprecated
    public void commitJob(boolean slipPaper, int quantity, int printMethod, String coverPath, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        LogFileUtils.w("B21PrintTask", "call deprecated function:commitJob");
    }

    @Override
    public int getPrintWidth() {
        // 384 pixels at the 8 pixels per mm returned by getDotsPerMm is a 48 mm print width.
        return 384;
    }

    /**
     * Returns {0, 0, mm2Pix(getScaleFactor(mode)), trim}. trim comes from
     * BitmapFileUtils.getTrimming for an image w pixels wide, cut at the right against the
     * 384-pixel print width. The int casts truncate left and right toward zero, so 2.9 becomes 2
     * and -0.5 becomes 0 before trimming.
     */
    @Override
    public int[] getMargins(int contiguousPrint, int w, double left, double right) {
        int widthOffset = BitmapFileUtils.getTrimming(w, (int) left, (int) right,
                BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());
        int[] matrix = new int[4];
        matrix[0] = 0;
        matrix[1] = 0;
        // Index 2 depends on the mode alone: mode 2 gives mm2Pix(1.0), and every other mode gives
        // mm2Pix(0.0).
        matrix[2] = mm2Pix(getScaleFactor(contiguousPrint));
        matrix[3] = widthOffset;
        return matrix;
    }

    @Override
    public float getDotsPerMm() {
        return (float) 8.0;
    }

    /**
     * Position, size and offsets go through mm2Pix, but textSize is passed unchanged, so it is not
     * a millimetre value; this overload selects the font by name.
     */
    public void drawText(Canvas canvas, String text, double left, double top, double width, double height, double
            rightOffset, double bottomOffset, float textSize, byte textHorizontalAlignment, int textVerticalAlignment,
                         int fontStyle, boolean upDown, String fontName) {
        CommonDraw.drawText(canvas, text, mm2Pix(left), mm2Pix(top), mm2Pix(width), mm2Pix(height),
                mm2Pix(rightOffset), mm2Pix(bottomOffset), textSize, textHorizontalAlignment, textVerticalAlignment,
                fontStyle, upDown, fontName);
    }

    /**
     * Same conversion as the name-based overload, except that the caller supplies a ready Typeface
     * instead of a font name.
     */
    public void drawText(Canvas canvas, String text, double left, double top, double width, double height,
                         double rightOffset, double bottomOffset, float textSize, byte textHorizontalAlignment,
                         int textVerticalAlignment, int fontStyle, boolean upDown, Typeface typeface) {
        CommonDraw.drawText(canvas, text, mm2Pix(left), mm2Pix(top), mm2Pix(width), mm2Pix(height), mm2Pix
                        (rightOffset),
                mm2Pix(bottomOffset), textSize, textHorizontalAlignment, textVerticalAlignment, fontStyle, upDown,
                typeface);
    }

    /**
     * Accepts barcode content and geometry but draws nothing on the canvas, unlike the other draw
     * methods.
     */
    public void drawBarCode(Canvas canvas, String content, int barType, double left, double top, double width, double
            height, double rightOffset, double bottomOffset, int barColor, int isDisplay) {
    }

    /**
     * Only one size, width, is given; it is converted along with left and top, while qrColor is
     * passed unchanged.
     */
    public void drawQrCode(Canvas canvas, String content, double left, double top, double width, int qrColor) {
        CommonDraw.drawQrCode(canvas, content, mm2Pix(left), mm2Pix(top), mm2Pix(width), qrColor);
    }

    public void drawBitmap(Canvas canvas, Bitmap picBitmap, double left, double top, double width, double
            rightOffset, int rotateValue) {
        CommonDraw.drawBitmap(canvas, picBitmap, mm2Pix(left), mm2Pix(top), mm2Pix(width), mm2Pix(rightOffset),
                rotateValue);
    }

    public void drawLine(Canvas canvas, double beginXoffset, double beginYoffset, double endXoffset, double
            endYoffset, double lineWidth, int lineStyle) {
        CommonDraw.drawLine(canvas, mm2Pix(beginXoffset), mm2Pix(beginYoffset), mm2Pix(endXoffset), mm2Pix
                (endYoffset), mm2Pix(lineWidth), lineStyle);
    }

    public void drawLine(Canvas canvas, double firstXOffset, double firstYOffset, double secondXOffset, double
            secondYOffset,
                         double thirdXOffset, double thirdYOffset, double lineWidth, int lineStyle) {
        CommonDraw.drawLine(canvas, mm2Pix(firstXOffset), mm2Pix(firstYOffset), mm2Pix(secondXOffset), mm2Pix
                        (secondYOffset),
                mm2Pix(thirdXOffset), mm2Pix(thirdYOffset), mm2Pix(lineWidth), lineStyle);
    }

    public void drawRectangle(Canvas canvas, double rightXoffset, double leftYoffset, double
            rectangleWidthOffset, double rectangleHeightOffset, double strokeWidth, int backgroundColor, int isfill) {
        CommonDraw.drawRectangle(canvas, mm2Pix(rightXoffset), mm2Pix(leftYoffset), mm2Pix(rectangleWidthOffset),
                mm2Pix(rectangleHeightOffset), mm2Pix(strokeWidth), backgroundColor, isfill);
    }

    /**
     * Every double argument, including angle and the double backgroundColor, goes through mm2Pix;
     * only backgroundColor1 and isfill reach CommonDraw unconverted.
     */
    public void drawRectangle(Canvas canvas, double rightXoffset, double leftYoffset,
                              double rectangleWidthOffset, double rectangleHeightOffset,
                              double angle, double strokeWidth, double backgroundColor, int backgroundColor1,
                              int isfill) {
        CommonDraw.drawRectangle(canvas, mm2Pix(rightXoffset), mm2Pix(leftYoffset), mm2Pix(rectangleWidthOffset),
                mm2Pix(rectangleHeightOffset), mm2Pix(angle), mm2Pix(strokeWidth), mm2Pix(backgroundColor),
                backgroundColor1, isfill);
    }

    public void drawRoundRect(Canvas canvas, double rightXoffset, double leftYoffset,
                              double rectangleWidthOffset, double rectangleHeightOffset,
                              double roundXOffset, double roundYoffset, int isfill, int backgroundColor) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(rightXoffset), mm2Pix(leftYoffset), mm2Pix(rectangleWidthOffset),
                mm2Pix(rectangleHeightOffset),
                mm2Pix(roundXOffset), mm2Pix(roundYoffset), isfill, backgroundColor);
    }

    /**
     * Each double here, including angle, both corner radii and the double backgroundColor, is
     * converted with mm2Pix. The int arguments arrive in the order isfill, backgroundColor1, which
     * is the reverse of the rotated drawRectangle.
     */
    public void drawRoundRect(Canvas canvas, double rightXoffset, double leftYoffset,
                              double rectangleWidthOffset, double rectangleHeightOffset,
                              double angle, double roundXOffset, double roundYoffset,
                              double backgroundColor, int isfill, int backgroundColor1) {
        CommonDraw.drawRoundRect(canvas, mm2Pix(rightXoffset), mm2Pix(leftYoffset), mm2Pix(rectangleWidthOffset),
                mm2Pix(rectangleHeightOffset), mm2Pix(angle),
                mm2Pix(roundXOffset), mm2Pix(roundYoffset), mm2Pix(backgroundColor), isfill, backgroundColor1);
    }

    public void drawCircle(Canvas canvas, double x, double y, double r, double strokeWidth, int isfill) {
        CommonDraw.drawCircle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(r), mm2Pix(strokeWidth), isfill);
    }

    /**
     * startAngle and sweepAngle are converted with mm2Pix just like the radius and stroke width
     * before reaching CommonDraw.
     */
    public void drawCircle(Canvas canvas, double x, double y, double r, double startAngle, double
            sweepAngle, double strokeWidth, int isfill) {
        CommonDraw.drawCircle(canvas, mm2Pix(x), mm2Pix(y), mm2Pix(r), mm2Pix(startAngle), mm2Pix
                (sweepAngle), mm2Pix(strokeWidth), isfill);
    }

    public void drawOval(Canvas canvas, double rightXoffset, double leftYoffset, double
            rectangleWidthOffset, double rectangleHeightOffset, double strokeWidth, int backgroundColor, int isfill) {
        CommonDraw.drawOval(canvas, mm2Pix(rightXoffset), mm2Pix(leftYoffset), mm2Pix(rectangleWidthOffset),
                mm2Pix(rectangleHeightOffset), mm2Pix(strokeWidth), backgroundColor, isfill);
    }

    /**
     * Mirrors the rotated drawRectangle: every double is converted, while backgroundColor1 and
     * isfill are passed unchanged.
     */
    public void drawOval(Canvas canvas, double rightXoffset, double leftYoffset,
                         double rectangleWidthOffset, double rectangleHeightOffset, double angle,
                         double strokeWidth, double backgroundColor, int backgroundColor1, int isfill) {
        CommonDraw.drawOval(canvas, mm2Pix(rightXoffset), mm2Pix(leftYoffset), mm2Pix(rectangleWidthOffset),
                mm2Pix(rectangleHeightOffset), mm2Pix(angle),
                mm2Pix(strokeWidth), mm2Pix(backgroundColor), backgroundColor1, isfill);
    }

    /**
     * Sends the page-start instruction with argument 16 over the inherited streams; a result of 0
     * counts as success and is only logged. Any other result sets printState to 4 before throwing
     * PrinterException 5637, so the state is already marked when the exception reaches the caller.
     */
    @Override
    public void sendPageStart() {
        if (DataSend.printPageStartInstructionSend(outputStream, inputStream, 16,
                callback) == 0) {
            PrintLog.logInfo("B21PrintTask", "sendPageStart", "页开始成功");
        } else {
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }

    /**
     * No preview image is produced; callers always receive null and must check for it.
     */
    public Bitmap getPreview() {
        return null;
    }
}
