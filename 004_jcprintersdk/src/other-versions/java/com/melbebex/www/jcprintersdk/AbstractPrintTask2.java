/*
 * Turns label content into black-and-white Bitmaps for printing, from one of three inputs: a
 * base64 drawing with JSON constraints, an Android Bitmap, or a raw buffer of four bytes per
 * pixel. Each path gets a pixel buffer, crops a border that the subclass's computeMargins gives in
 * pixels, forces the user margin band to white, and turns every other pixel white only when its
 * bytes 1 to 3 are all 0xFF, black otherwise. Subclasses supply dpi, maximum width,
 * millimetre-to-pixel conversion and the crop. The first two paths set status to 3 and report
 * failures to the callback stored by startJob, so startJob must run before them. The raw-buffer
 * path throws instead.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.bean.ImageParam;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.niimbot.canvas.image.NBCanvasImage;
import com.niimbot.canvas.image.NBCanvasImageApi;
import com.niimbot.canvas.image.NBCanvasImageApiSzwy;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPrintTask2 implements PrintTask {

    public int printQuantity = 1;
    /**
     * Set to 3 when a page cannot be generated.
     */
    public int status = 0;
    public final Object lock = new Object();
    public boolean cancelled = false;

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public PrintCallback callback;

    /**
     * Stores the callback that the generatePageData error paths and notifyError report to.
     * Clearing the flag keeps an earlier cancelJob from carrying over into this job.
     */
    @Override
    public void startJob(@NonNull PrintCallback callback) {
        this.callback = callback;
        this.cancelled = false;
    }

    /**
     * Only raises the flag and always returns true. A generatePageData call already running is not
     * interrupted.
     */
    public boolean cancelJob() {
        cancelled = true;
        return true;
    }

    /**
     * This class ignores the quantity and stores nothing.
     */
    @Override
    public void setTotalQuantityOfPrints(int quantity) {
    }

    /**
     * printerConstraint must hold a printerImageProcessingInfo object whose width and height are
     * in millimetres, since they go through mm2Pix. The orientation argument only feeds
     * computeMargins.
     */
    @Override
    public Object generatePageData(String base64PrintData, String printerConstraint, int orientation) {
        try {
            JSONObject jsonObject = new JSONObject(printerConstraint);
            JSONObject printImageProcessingInfo = jsonObject.getJSONObject("printerImageProcessingInfo");
            // The value is discarded, but reading it makes the key required: a missing or
            // non-integer printQuantity throws JSONException, which ends in error 6656.
            printImageProcessingInfo.getInt("printQuantity");
            double width = printImageProcessingInfo.getDouble("width");
            double height = printImageProcessingInfo.getDouble("height");

            // A zero or negative label size is rejected with 6147 before anything is rendered.
            if (width <= 0 || height <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            int imageOrientation = 0;
            // Orientation is optional and defaults to 0. Only the four right angles pass the next
            // check; anything else gives 6400.
            if (printImageProcessingInfo.has("orientation")) {
                imageOrientation = printImageProcessingInfo.getInt("orientation");
            }
            if (imageOrientation != 0 && imageOrientation != 90 && imageOrientation != 180 && imageOrientation != 270) {
                throw new JCPrinter.PrinterException(6400);
            }
            // Returns the crop border in pixels, ordered top, left, bottom, right, as the loop
            // below reads it.
            int[] rotateMargin = computeMargins(orientation, imageOrientation, mm2Pix(width), mm2Pix(height));
            DebugLog.log(AbstractPrintTask.class.getSimpleName(), "generatePageData", "SDK测试-开始生成数据，打印数据为:" + base64PrintData + ",打印机信息数据为:" + jsonObject.toString());
            float[] margin = new float[]{0, 0, 0, 0};
            // margin is optional. It must have exactly four non-negative entries, read as top,
            // left, bottom and right; otherwise the error is 5376.
            if (printImageProcessingInfo.has("margin")) {
                JSONArray marginArray = printImageProcessingInfo.getJSONArray("margin");
                if (marginArray.length() != 4) {
                    throw new JCPrinter.PrinterException(5376);
                }
                for (int i = 0; i < marginArray.length(); i++) {
                    if (marginArray.getDouble(i) < 0) {
                        throw new JCPrinter.PrinterException(5376);
                    } else {
                        margin[i] = (float) marginArray.getDouble(i);
                    }
                }
            }
            final float imageMarginTop = margin[0];
            final float imageMarginLeft = margin[1];
            final float imageMarginBottom = margin[2];
            final float imageMarginRight = margin[3];

            // Missing offsets become 0.
            int horizontalOffset = printImageProcessingInfo.optInt("horizontalOffset");
            int verticalOffset = printImageProcessingInfo.optInt("verticalOffset");

            // 特殊值校验
            if (imageMarginLeft + imageMarginRight > width || imageMarginTop + imageMarginBottom > height || imageMarginTop < 0 || imageMarginLeft < 0 || imageMarginBottom < 0 || imageMarginRight < 0) {
                throw new JCPrinter.PrinterException(5376);
            }

            // One dpi value serves both axes.
            float dpiX = getDpi();
            float dpiY = getDpi();
            float[] imageAreaMargin = new float[]{
                    imageMarginTop,
                    imageMarginLeft,
                    imageMarginBottom,
                    imageMarginRight
            };
            float[] imageOffset = new float[]{
                    (float) verticalOffset,
                    (float) horizontalOffset
            };
            int[] imageArea = new int[]{255, 0, 0, 0};
            // Renders the base64 drawing at that dpi with the margins and offsets. The result
            // holds four bytes per pixel, row-major, over dataInfo.width × dataInfo.height.
            NBCanvasImage dataInfo = NBCanvasImageApi.nPrintDrawMargin(imageOrientation, base64PrintData, dpiX, dpiY, false, imageAreaMargin, imageOffset, imageArea);
            // A null result or missing pixel data ends in 6656.
            if (dataInfo == null || dataInfo.data == null || dataInfo.data.length < width * 4 * height) {
                throw new JCPrinter.PrinterException(6656);
            }
            if (dataInfo.width <= 0 || dataInfo.height <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            // rightPadding and bottomPadding are exclusive ends of the kept area. For example, a
            // width of 400 with a right crop of 8 keeps x below 392.
            int rightPadding = dataInfo.width - rotateMargin[3];
            int bottomPadding = dataInfo.height - rotateMargin[2];
            // Holds exactly one byte per kept pixel, row-major. The loop must put once per kept
            // pixel and never for cropped ones, or the buffer overflows or is left short. For
            // example, 400×240 with left and right crops of 8 gives 240 × 384 = 92160 bytes.
            ByteBuffer wb = ByteBuffer.allocate((dataInfo.height - rotateMargin[2] - rotateMargin[0]) * (dataInfo.width - rotateMargin[3] - rotateMargin[1]));
            byte[] argb = dataInfo.data;
            int leftPadding = rotateMargin[1];
            for (int y = 0; y < dataInfo.height; y++) {
                for (int x = 0; x < dataInfo.width; x++) {
                    // Cropped pixels are skipped without writing anything.
                    if (leftPadding > x || x >= rightPadding || rotateMargin[0] > y || y >= bottomPadding) {
                        continue;
                    }
                    boolean isMargin = false;
                    // A kept pixel is forced white when it falls within imageMarginLeft of the
                    // crop's left edge, beyond rightPadding minus imageMarginRight, within
                    // imageMarginTop of the top, or at or past bottomPadding minus
                    // imageMarginBottom. The margin values are compared with pixel positions as
                    // given.
                    if (rotateMargin[1] + imageMarginLeft > x || x > rightPadding - imageMarginRight || rotateMargin[0] + imageMarginTop > y || y >= bottomPadding - imageMarginBottom) {
                        isMargin = true;
                    }
                    // The index uses the full rendered width, because cropping only limits which
                    // pixels are visited.
                    int offset = (dataInfo.width * y + x) * 4;
                    // Starts as 0xFF, white, so a pixel whose bytes cannot be read stays white.
                    byte r = -1;
                    try {
                        byte nextGreen = argb[offset + 1];
                        byte nextBlue = argb[offset + 2];
                        byte nextAlpha = argb[offset + 3];
                        // Byte 0 is never consulted. For example, bytes (any, FF, FF, FE) give
                        // black, and (any, FF, FF, FF) give white.
                        if (nextGreen == -1 && nextBlue == -1 && nextAlpha == -1) {
                            r = -1;
                        } else {
                            r = 0;
                        }
                    } catch (Exception e) {
                        // 读取失败时按白色处理
                    }
                    if (isMargin) {
                        wb.put((byte) -1);
                    } else {
                        wb.put(r);
                    }
                }
            }
            // The width and height equal the kept area, so they match the buffer length.
            ImageParam imageParam = new ImageParam();
            imageParam.width = dataInfo.width - rotateMargin[1] - rotateMargin[3];
            imageParam.height = dataInfo.height - rotateMargin[0] - rotateMargin[2];
            imageParam.data = wb.array();
            // 生成Bitmap
            byte[] result = imageParam.data;
            int m = result.length;
            int[] colors = new int[m];
            for (int i = 0; i < m; i++) {
                // Any nonzero byte becomes opaque white and 0 becomes opaque black, so the -1 and
                // 0 written above map to white and black.
                colors[i] = Color.rgb(result[i] != 0 ? 255 : 0, result[i] != 0 ? 255 : 0, result[i] != 0 ? 255 : 0);
            }
            return Bitmap.createBitmap(colors, imageParam.width, imageParam.height, Bitmap.Config.ARGB_8888);
        } catch (JCPrinter.PrinterException e) {
            // The failure goes to the callback and the method returns null. With no callback set,
            // this line throws NullPointerException.
            status = 3;
            callback.onError(e.errorCode);
        } catch (JSONException e) {
            status = 3;
            callback.onError(6656);
        }
        return null;
    }

    /**
     * The print size is in millimetres and goes through mm2Pix. The margins are integers compared
     * directly with pixel positions, and offsets are fixed at zero. Only PrinterException is
     * caught here; other exceptions reach the caller.
     */
    @Override
    public Object generatePageData(int rotation, Bitmap bitmapData, float printSizeWidth, float printSizeHeight, int printerDpi, int topMargin, int leftMargin, int bottomMargin, int rightMargin) {
        try {
            int orientation = 0;

            // The rotation also serves as the drawing orientation, and only right angles pass;
            // anything else gives 6400.
            if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
                orientation = rotation;
            } else {
                throw new JCPrinter.PrinterException(6400);
            }

            // 背景色为白色
            Bitmap backgroundCloneBitmap = Bitmap.createBitmap(mm2Pix(printSizeWidth), mm2Pix(printSizeHeight), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(backgroundCloneBitmap);
            // Painting white first, then drawing the bitmap at the top-left, makes transparent or
            // uncovered areas print white. Parts larger than the label are clipped.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmapData, 0, 0, null);

            // The same value is passed for both rotation arguments.
            int[] rotateMargin = computeMargins(rotation, orientation, mm2Pix(printSizeWidth), mm2Pix(printSizeHeight));

            // 生成图片数据到字符串
            NBCanvasImageApiSzwy.InitDrawingBoard(printSizeWidth, printSizeHeight, orientation, new String[]{});

            NBCanvasImageApiSzwy.DrawLableImage(Base64BitmapUtil.bitmapToBase64(backgroundCloneBitmap), 0, 0, printSizeWidth, printSizeHeight, 0, 1, 127.0f);
            byte[] data = NBCanvasImageApiSzwy.GenerateLableJson();
            String l = new String(data);

            float dpiX = getDpi();
            float dpiY = getDpi();
            float[] imageAreaMargin = new float[]{
                    topMargin,
                    leftMargin,
                    bottomMargin,
                    rightMargin
            };
            float[] imageOffset = new float[]{0, 0};
            int[] imageArea = new int[]{255, 0, 0, 0};
            NBCanvasImage dataInfo = NBCanvasImageApi.nPrintDrawMargin(orientation, l, dpiX, dpiY, false, imageAreaMargin, imageOffset, imageArea);
            // Unlike the base64 path, this length check uses the rendered dimensions.
            if (dataInfo == null || dataInfo.data == null || dataInfo.data.length < dataInfo.width * 4 * dataInfo.height) {
                throw new JCPrinter.PrinterException(6656);
            }
            if (dataInfo.width <= 0 || dataInfo.height <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            int rightPadding = dataInfo.width - rotateMargin[3];
            int bottomPadding = dataInfo.height - rotateMargin[2];
            ByteBuffer wb = ByteBuffer.allocate((dataInfo.height - rotateMargin[2] - rotateMargin[0]) * (dataInfo.width - rotateMargin[3] - rotateMargin[1]));
            byte[] argb = dataInfo.data;
            int leftPadding = rotateMargin[1];
            for (int y = 0; y < dataInfo.height; y++) {
                for (int x = 0; x < dataInfo.width; x++) {
                    if (leftPadding > x || x >= rightPadding || rotateMargin[0] > y || y >= bottomPadding) {
                        continue;
                    }
                    boolean isMargin = false;
                    // The int margins are compared directly with pixel positions, using the same
                    // edge rules as the base64 path.
                    if (rotateMargin[1] + leftMargin > x || x > rightPadding - rightMargin || rotateMargin[0] + topMargin > y || y >= bottomPadding - bottomMargin) {
                        isMargin = true;
                    }
                    int offset = (dataInfo.width * y + x) * 4;
                    byte r = -1;
                    try {
                        byte nextGreen = argb[offset + 1];
                        byte nextBlue = argb[offset + 2];
                        byte nextAlpha = argb[offset + 3];
                        if (nextGreen == -1 && nextBlue == -1 && nextAlpha == -1) {
                            r = -1;
                        } else {
                            r = 0;
                        }
                    } catch (Exception e) {
                        // 读取失败时按白色处理
                    }
                    if (isMargin) {
                        wb.put((byte) -1);
                    } else {
                        wb.put(r);
                    }
                }
            }
            ImageParam imageParam = new ImageParam();
            imageParam.width = dataInfo.width - rotateMargin[1] - rotateMargin[3];
            imageParam.height = dataInfo.height - rotateMargin[0] - rotateMargin[2];
            imageParam.data = wb.array();
            byte[] result = imageParam.data;
            int m = result.length;
            int[] colors = new int[m];
            for (int i = 0; i < m; i++) {
                colors[i] = Color.rgb(result[i] != 0 ? 255 : 0, result[i] != 0 ? 255 : 0, result[i] != 0 ? 255 : 0);
            }
            return Bitmap.createBitmap(colors, imageParam.width, imageParam.height, Bitmap.Config.ARGB_8888);
        } catch (JCPrinter.PrinterException e) {
            // Reports through the callback and returns null, as the base64 path does.
            status = 3;
            callback.onError(e.errorCode);
        }
        return null;
    }

    /**
     * The size is already in pixels, but the margins are millimetres converted with mm2Pix, and
     * reserved is ignored. No crop rotation is passed, only orientation. Failures throw to the
     * caller rather than going to the callback.
     */
    @Override
    public Object generatePageData(int orientation, byte[] rgba, int printSizeWidth, int printSizeHeight, int topMargin, int leftMargin, int bottomMargin, int rightMargin, int reserved) {
        // The buffer must cover width × height pixels at four bytes each before any pixel is read.
        if (rgba.length < printSizeWidth * 4 * printSizeHeight) {
            throw new JCPrinter.PrinterException(6656);
        }

        int[] rotateMargin = computeMargins(0, orientation, printSizeWidth, printSizeHeight);

        ByteBuffer wb = ByteBuffer.allocate((printSizeHeight - rotateMargin[2] - rotateMargin[0]) * (printSizeWidth - rotateMargin[3] - rotateMargin[1]));

        byte[] argb = rgba;
        int leftPadding = rotateMargin[1];
        int rightPadding = printSizeWidth - rotateMargin[3];
        int bottomPadding = printSizeHeight - rotateMargin[2];
        // Margins are checked after conversion. For example, if mm2Pix(5) is 40, left 5 and right
        // 5 need a width of at least 80. Negative margins are refused with 5376.
        if (mm2Pix(leftMargin) + mm2Pix(rightMargin) > printSizeWidth || mm2Pix(topMargin) + mm2Pix(bottomMargin) > printSizeHeight || topMargin < 0 || leftMargin < 0 || bottomMargin < 0 || rightMargin < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        for (int y = 0; y < printSizeHeight; y++) {
            for (int x = 0; x < printSizeWidth; x++) {
                if (leftPadding > x || x >= rightPadding || rotateMargin[0] > y || y >= bottomPadding) {
                    continue;
                }
                boolean isMargin = false;
                // The bottom edge here uses >, so the row at exactly bottomPadding minus the
                // bottom margin stays printable.
                if (rotateMargin[1] + mm2Pix(leftMargin) > x || x > rightPadding - mm2Pix(rightMargin) || rotateMargin[0] + mm2Pix(topMargin) > y || y > bottomPadding - mm2Pix(bottomMargin)) {
                    isMargin = true;
                }
                int offset = (printSizeWidth * y + x) * 4;
                byte r = -1;
                byte nextGreen = argb[offset + 1];
                byte nextBlue = argb[offset + 2];
                byte nextAlpha = argb[offset + 3];
                if (nextGreen == -1 && nextBlue == -1 && nextAlpha == -1) {
                    r = -1;
                } else {
                    r = 0;
                }
                offset = (printSizeWidth * y + x) * 4;
                byte nextRed = argb[offset];
                r |= 0;

                if (isMargin) {
                    wb.put((byte) -1);
                } else {
                    wb.put(r);
                }
            }
        }

        ImageParam imageParam = new ImageParam();
        imageParam.width = printSizeWidth - rotateMargin[1] - rotateMargin[3];
        imageParam.height = printSizeHeight - rotateMargin[0] - rotateMargin[2];
        imageParam.data = wb.array();
        // 生成Bitmap
        DebugLog.log(AbstractPrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + imageParam.height);
        // The width limit and the positive-size check run only after the whole buffer has been
        // filled.
        if (imageParam.width > getMaxWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }
        int[] colors = null;
        if (imageParam.width <= 0 || imageParam.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }

        colors = new int[imageParam.data.length];
        for (int i = 0; i < imageParam.data.length; i++) {
            colors[i] = Color.rgb(imageParam.data[i] != 0 ? 255 : 0, imageParam.data[i] != 0 ? 255 : 0, imageParam.data[i] != 0 ? 255 : 0);
        }

        return Bitmap.createBitmap(colors, imageParam.width, imageParam.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Dots per inch, used for both axes when rendering a drawing.
     */
    abstract public int getDpi();

    /**
     * The widest kept image, in pixels, that the raw-buffer path accepts.
     */
    abstract public int getMaxWidth();

    /**
     * Must return four non-negative pixel counts ordered top, left, bottom, right, small enough to
     * leave a positive area after they are subtracted from the size.
     */
    abstract public int[] computeMargins(int orientation, int printerSizeCustomRotation, int widthValuePx, int heightValuePx);

    /**
     * Converts millimetres to pixels, for page sizes and for the raw-buffer path's margins.
     */
    @Override
    abstract public int mm2Pix(double mmValue);

    /**
     * Unlike the generatePageData paths, this skips reporting when no callback has been set.
     */
    public void notifyError(int errorCode) {
        if (null != callback) {
            callback.onError(errorCode);
        }
    }
}
