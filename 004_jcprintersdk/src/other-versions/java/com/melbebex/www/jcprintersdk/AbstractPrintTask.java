/*
 * Abstract base for a label-printer job that turns page content into black-and-white rasters with
 * one byte per pixel and streams them to the printer over a pair of byte streams. A caller starts
 * a job with startJob, builds a PageData with one of the three generatePageData overloads, hands
 * it to commitData, and closes with endJob or cancelJob. commitData runs printPage. printPage
 * sends print start once, then resends the current page until the task reports finished: page
 * start, page height, sectioned line data with periodic acknowledgement checks, and page end.
 * Every step shares the atomic printState, whose value decides which calls go ahead. pageLock
 * keeps page sending and cancellation apart, and subclasses supply dots per millimetre, maximum
 * width and crop margins.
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
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.niimbot.canvas.image.NBCanvasImage;
import com.niimbot.canvas.image.NBCanvasImageApi;
import com.niimbot.canvas.image.NBCanvasImageApiSzwy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPrintTask implements PrintTask {
    /**
     * Every send helper passes these streams to DataSend. The stream-taking startJob sets them,
     * and endJob fills them only while they are still null.
     */
    public InputStream inputStream;
    public OutputStream outputStream;
    public String printerInfo;
    /**
     * Copy count read from printerImageProcessingInfo by the JSON overload of generatePageData.
     */
    public int printQuantity = 0;
    /**
     * The bitmap overload of generatePageData passes this as the first argument of
     * calcMarginPixels. It stays -1 unless something assigns it.
     */
    public int direction = -1;
    public PrintCallback printCallback;
    /**
     * Task being printed. cancelJob sets it to null, and printPage reads its remain count after
     * each page.
     */
    public PagePrintTask printTask;
    /**
     * Set by commitData from the task's pageData and resent on every pass of the printPage loop.
     */
    public PageData currentPage;
    /**
     * Reset to 1 by the stream-taking startJob.
     */
    public int pageIndex = 1;
    /**
     * Job state shared between threads. startJob and endJob set 0, a sent print start sets 1,
     * cancel or a generation failure sets 3 (isJobAborted), and a command failure sets 4.
     * commitData also accepts 5, printPage stops on 2 or 3, and cancelJob returns early on 6.
     */
    public AtomicInteger printState = new AtomicInteger();
    public final Object lock = new Object();
    public int resolution = 200;
    /**
     * Held by printPage while it sends pages and by cancelJob. The 10 ms wait in printPage
     * releases this monitor, so cancelJob can get in between pages.
     */
    public final Object pageLock = new Object();
    /**
     * Non-null only during the busy wait in writeLineData, where it holds the filler buffer.
     */
    public StringBuffer delayBuffer;
    /**
     * Static, so every instance shares this batch size. sendPrintData runs a check after a section
     * only while the remaining height is at least this value.
     */
    public static int batchHeight = 200;
    /**
     * Bound to the main looper at construction, so progress callbacks run on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean paused = false;

    /**
     * The default of true makes printPage clear the PrintStateManager finished flag before
     * sending. Subclasses can return false to skip that step.
     */
    public boolean needsInitialReset() {
        return true;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ── 公共 API ──────────────────────────────────────────────────────────
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 开始打印作业
     * 发送打印开始指令，并将状态置为开始
     */
    @Override
    public void startJob(@NonNull PrintCallback printCallback) {
        // The callback is stored before sending, so handleException can report a failed print
        // start through it. sCancelJob is a static flag on DataSend, so clearing it affects the
        // shared flag and not just this task.
        this.printCallback = printCallback;
        DataSend.sCancelJob = false;
        try {
            sendPrintStart();
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    /**
     * 取消当前打印作业
     * 始终返回 true
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        DebugLog.log(AbstractPrintTask.class.getSimpleName(), "cancelJob", "call method");
        // The flag and the task are cleared before pageLock is taken. Taking the lock blocks until
        // printPage releases it, either during its 10 ms wait between pages or when it returns.
        DataSend.sCancelJob = true;
        printTask = null;
        synchronized (pageLock) {
            // State 6 returns at once. No end-job command is sent, and printState and the finished
            // flag are left unchanged.
            if (printState.get() == 6) {
                return true;
            }
            sendEndJob();
        }
        // State 3 makes isJobAborted true. handleException then suppresses later error callbacks,
        // and printPage returns early on its next call.
        printState.set(3);
        PrintStateManager.getInstance().setFinished(true);
        return true;
    }

    /**
     * 结束打印作业
     * 必要时发送结束指令，并将状态置为空闲
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        try {
            try {
                // Streams passed in are adopted only when the task has none, so streams set by
                // startJob take precedence.
                if (this.outputStream == null) {
                    this.outputStream = outputStream;
                }
                if (this.inputStream == null) {
                    this.inputStream = inputStream;
                }
                int state = printState.get();
                // No end-job command is sent when cancelJob already ended the job (state 3) or the
                // state is 6. In every other state one is sent, and the state returns to 0
                // whatever boolean sendEndJob returns.
                if (state != 6 && state != 3) {
                    sendEndJob();
                }
                printState.set(0);
                return true;
            } catch (JCPrinter.PrinterException e) {
                handleException(e);
                return false;
            }
        } finally {
            // Marks the job finished on both the success path and the exception path.
            PrintStateManager.getInstance().setFinished(true);
        }
    }

    /**
     * 生成用于打印的页面数据（图片模式）
     *
     * @param pageType 打印数据
     * @param pageArgs 打印机信息 JSON 字符串，含 printerImageProcessingInfo（宽度、高度、方向、边距、偏移、打印份数）
     * @param jobArgs  传给 calcMarginPixels 的第一个参数
     * @return PageData 对象，失败时返回 null
     */
    @Override
    public Object generatePageData(String pageType, String pageArgs, int jobArgs) {
        // JSON, printer and other exceptions all end in the catch blocks below. There the state
        // becomes 3, the callback gets the error code (6656 for JSON and unexpected errors), and
        // the method returns null instead of throwing.
        try {
            JSONObject pageJson = new JSONObject(pageArgs);
            JSONObject imageInfo = pageJson.getJSONObject("printerImageProcessingInfo");
            this.printQuantity = imageInfo.getInt("printQuantity");
            double width = imageInfo.getDouble("width");
            double height = imageInfo.getDouble("height");

            // Width and height are in millimetres. A zero or negative size is rejected with 6147
            // before any drawing.
            if (width <= 0 || height <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            int pageOrientation = 0;
            if (imageInfo.has("orientation")) {
                pageOrientation = imageInfo.getInt("orientation");
            }
            // Only the four right angles are accepted, and a missing orientation defaults to 0.
            if (pageOrientation != 0 && pageOrientation != 90 && pageOrientation != 180 && pageOrientation != 270) {
                throw new JCPrinter.PrinterException(6400);
            }

            // The subclass computes the crop margins in pixels from the page size converted with
            // mm2Pix. jobArgs is passed through unchanged as the first argument.
            int[] margins = calcMarginPixels(jobArgs, pageOrientation, mm2Pix(width), mm2Pix(height));

            DebugLog.log(AbstractPrintTask.class.getSimpleName(), "generatePageData", "SDK测试-开始生成数据，打印数据为:" + pageType + ",打印机信息数据为:" + pageJson.toString());
            float[] margin = new float[4];
            margin[0] = 0;
            margin[1] = 0;
            margin[2] = 0;
            margin[3] = 0;

            // The optional margin array is ordered top, left, bottom, right. It needs exactly four
            // entries and no negative entry, else 5376. Without it, all four margins are 0.
            if (imageInfo.has("margin")) {
                JSONArray marginJson = imageInfo.getJSONArray("margin");
                if (marginJson.length() != 4) {
                    throw new JCPrinter.PrinterException(5376);
                }
                for (int i = 0; i < marginJson.length(); i++) {
                    if (marginJson.getDouble(i) < 0) {
                        throw new JCPrinter.PrinterException(5376);
                    }
                    margin[i] = (float) marginJson.getDouble(i);
                }
            }

            float mTop = margin[0];
            float mLeft = margin[1];
            float mBottom = margin[2];
            float mRight = margin[3];
            int horizontalOffset = imageInfo.optInt("horizontalOffset");
            int verticalOffset = imageInfo.optInt("verticalOffset");

            // Margins that together exceed the page width or height are rejected with 5376. For
            // example, on a 50 by 30 page, left 30 plus right 25 fails.
            if ((mLeft + mRight > width || mTop + mBottom > height) || (mTop < 0 || mLeft < 0 || mBottom < 0 || mRight < 0)) {
                throw new JCPrinter.PrinterException(5376);
            }

            float widthPixelsPerMm = getPixelsPerMm();
            float heightPixelsPerMm = getPixelsPerMm();
            float[] marginPix = new float[4];
            marginPix[0] = mTop;
            marginPix[1] = mLeft;
            marginPix[2] = mBottom;
            marginPix[3] = mRight;

            float[] imageOffsets = new float[2];
            imageOffsets[0] = verticalOffset;
            imageOffsets[1] = horizontalOffset;
            // The native call renders the page content, margins and the vertical and horizontal
            // offsets into an image with four bytes per pixel. That image is the source for the
            // crop below.
            NBCanvasImage imgIn = NBCanvasImageApi
                    .nPrintDrawMargin(pageOrientation, pageType, widthPixelsPerMm, heightPixelsPerMm, false, marginPix, imageOffsets, new int[0]);

            if (imgIn == null || imgIn.data == null || imgIn.data.length < width * 4 * height) {
                throw new JCPrinter.PrinterException(6656);
            }

            // The returned image's own pixel dimensions, not the millimetre sizes, drive the crop
            // and the loop below. Zero or negative dimensions give 6147.
            int imgInWidth = imgIn.width;
            int imgInHeight = imgIn.height;
            if (imgInWidth <= 0 || imgInHeight <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            // The output window is the image minus the subclass crop margins. For a 400 by 240
            // image with margins [2,3,4,5], it spans x 3 to 394 and y 2 to 235, so the buffer
            // holds 392 times 234 bytes, one per pixel.
            int outStartX = margins[1];
            int outEndX = imgInWidth - margins[3];
            int outStartY = margins[0];
            int outEndY = imgInHeight - margins[2];

            ByteBuffer outBuffer = ByteBuffer.allocate((outEndX - outStartX) * (outEndY - outStartY));
            byte[] imgInBytes = imgIn.data;

            // The loop walks the whole image row by row but writes only for pixels inside the
            // window, so the buffer fills in row-major order of the output.
            for (int j = 0; j < imgInHeight; j++) {
                for (int i = 0; i < imgInWidth; i++) {
                    if (!(i >= margins[1] && i < outEndX && j >= margins[0] && j < outEndY)) {
                        continue;
                    }
                    // Inside the window, pixels within the user margins of its edges become white
                    // (255). The left and top tests are strict less-than, the right test is strict
                    // greater-than, and the bottom test is greater-or-equal.
                    boolean isMarginPixel = (i < margins[1] + mLeft || i > outEndX - mRight || j < margins[0] + mTop || j >= outEndY - mBottom);

                    int position = (j * imgInWidth + i) * 4;

                    if (isMarginPixel) {
                        outBuffer.put((byte) 255);
                        continue;
                    }

                    byte pixel;
                    try {
                        // Only the bytes at offsets 1, 2 and 3 of each pixel are tested. The pixel
                        // is white (255) only if all three are 0xFF, which Java reads as -1; any
                        // other value gives black (0).
                        byte g = imgInBytes[position + 1];
                        byte b = imgInBytes[position + 2];
                        byte a = imgInBytes[position + 3];
                        boolean isWhite = (g == -1 && b == -1 && a == -1);
                        pixel = isWhite ? (byte) 255 : 0;
                    } catch (Exception e) {
                        // A failed read yields -1, the same byte as 255, so such a pixel comes out
                        // white.
                        pixel = -1;
                    }
                    outBuffer.put(pixel);
                }
            }

            ImageParam outParams = new ImageParam();
            // The output size equals the window size, so the width and height match the number of
            // bytes written.
            outParams.width = imgInWidth - margins[1] - margins[3];
            outParams.height = imgInHeight - margins[0] - margins[2];
            outParams.data = outBuffer.array();
            // buildPageData splits the raster into sections and lines. The millimetre size and the
            // orientation are then recorded on the result.
            PageData p = buildPageData(outParams.data, outParams.width, outParams.height, false, true);
            p.widthMm = width;
            p.heightMm = height;
            p.orientation = pageOrientation;
            p.data = outParams.data;
            return p;
        } catch (JSONException e) {
            printState.set(3);
            printCallback.onError(6656);
        } catch (JCPrinter.PrinterException e) {
            printState.set(3);
            printCallback.onError(e.errorCode);
        } catch (Exception e) {
            printState.set(3);
            printCallback.onError(6656);
        }
        return null;
    }

    /**
     * 生成用于打印的页面数据（位图模式）
     */
    @Override
    public Object generatePageData(int id, Bitmap pageBitmap, float width, float height, int typeStyle, int printDirec, int once, int num, int enlarge) {
        try {
            // Here id is the rotation angle, and printDirec, once, num and enlarge serve as the
            // top, left, bottom and right margins. The single catch at the end reports every
            // failure as 6656, including the 6400 and 6147 thrown here.
            if (id != 0 && id != 90 && id != 180 && id != 270) {
                throw new JCPrinter.PrinterException(6400);
            }
            // The source bitmap is drawn at the top-left of a white ARGB canvas sized to the page
            // in pixels. A smaller bitmap leaves white around it, and a larger one is clipped.
            Bitmap mBitmap = Bitmap.createBitmap(mm2Pix(width), mm2Pix(height), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(pageBitmap, 0, 0, null);
            // Crop margins here use the direction field as the first argument and the angle as the
            // second.
            int[] margins = calcMarginPixels(direction, id, mm2Pix(width), mm2Pix(height));

            // The composed bitmap goes through the native label builder. A drawing board of the
            // page size is set up, the image is added as Base64 covering the whole page, and the
            // generated label JSON is rendered as in the JSON overload.
            NBCanvasImageApiSzwy.InitDrawingBoard(width, height, id, new String[0]);
            NBCanvasImageApiSzwy.DrawLableImage(Base64BitmapUtil.bitmapToBase64(mBitmap), 0, 0, width, height, 0, 1, 127);
            byte[] resouce2 = NBCanvasImageApiSzwy.GenerateLableJson();
            String lableJsonString = new String(resouce2);

            float widthPixelsPerMm = getPixelsPerMm();
            float heightPixelsPerMm = getPixelsPerMm();
            float[] marginPix = new float[4];
            marginPix[0] = printDirec;
            marginPix[1] = once;
            marginPix[2] = num;
            marginPix[3] = enlarge;

            float[] imageOffsets = new float[2];
            imageOffsets[0] = 0;
            imageOffsets[1] = 0;

            int[] bytePoint = new int[4];
            bytePoint[0] = 255;
            bytePoint[1] = 0;
            bytePoint[2] = 0;
            bytePoint[3] = 0;
            NBCanvasImage imgIn = NBCanvasImageApi.nPrintDrawMargin(id, lableJsonString, widthPixelsPerMm, heightPixelsPerMm, false, marginPix, imageOffsets, bytePoint);

            // This size check uses the returned image's own pixel dimensions.
            if (imgIn == null || imgIn.data == null || imgIn.data.length < imgIn.width * 4 * imgIn.height) {
                throw new JCPrinter.PrinterException(6656);
            }

            int imgInWidth = imgIn.width;
            int imgInHeight = imgIn.height;
            if (imgInWidth <= 0 || imgInHeight <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            int outStartX = margins[1];
            int outEndX = imgInWidth - margins[3];
            int outStartY = margins[0];
            int outEndY = imgInHeight - margins[2];

            ByteBuffer outBuffer = ByteBuffer.allocate((outEndX - outStartX) * (outEndY - outStartY));
            byte[] imgInBytes = imgIn.data;

            for (int j = 0; j < imgInHeight; j++) {
                for (int i = 0; i < imgInWidth; i++) {
                    if (!(i >= margins[1] && i < outEndX && j >= margins[0] && j < outEndY)) {
                        continue;
                    }
                    // Same whitening rule as the JSON overload, with once, enlarge, printDirec and
                    // num as the left, right, top and bottom margins.
                    boolean isMarginPixel = (i < margins[1] + once || i > outEndX - enlarge || j < margins[0] + printDirec || j >= outEndY - num);

                    int position = (j * imgInWidth + i) * 4;

                    if (isMarginPixel) {
                        outBuffer.put((byte) 255);
                        continue;
                    }

                    byte pixel;
                    try {
                        byte g = imgInBytes[position + 1];
                        byte b = imgInBytes[position + 2];
                        byte a = imgInBytes[position + 3];
                        boolean isWhite = (g == -1 && b == -1 && a == -1);
                        pixel = isWhite ? (byte) 255 : 0;
                    } catch (Exception e) {
                        pixel = -1;
                    }
                    outBuffer.put(pixel);
                }
            }

            ImageParam outParams = new ImageParam();
            outParams.width = imgInWidth - margins[1] - margins[3];
            outParams.height = imgInHeight - margins[0] - margins[2];
            outParams.data = outBuffer.array();
            PageData p = buildPageData(outParams.data, outParams.width, outParams.height, false, true);
            p.widthMm = width;
            p.heightMm = height;
            // The orientation recorded is the angle id, and the millimetre size is the one passed
            // in.
            p.orientation = id;
            p.data = outParams.data;
            return p;
        } catch (Exception e) {
            // 此模式下任何异常均以 6656 回报
            printState.set(3);
            printCallback.onError(6656);
        }
        return null;
    }

    /**
     * 生成用于打印的页面数据（像素数组模式）
     */
    @Override
    public Object generatePageData(int allHeigth, byte[] pageBitmap, int width, int height, int typeStyle, int printDirec, int once, int num, int enlarge) {
        // This overload throws PrinterException to its caller instead of reporting through the
        // callback, and it leaves printState unchanged. The array must hold four bytes for each of
        // the width times height pixels.
        if (pageBitmap.length < width * 4 * height) {
            throw new JCPrinter.PrinterException(6656);
        }

        // Crop margins use allHeigth as the first argument and orientation 0.
        int[] margins = calcMarginPixels(allHeigth, 0, width, height);
        int outStartX = margins[1];
        int outEndX = width - margins[3];
        int outStartY = margins[0];
        int outEndY = height - margins[2];

        ByteBuffer outBuffer = ByteBuffer.allocate((outEndX - outStartX) * (outEndY - outStartY));

        // Here printDirec, typeStyle, num and once act as the left, top, right and bottom margins
        // in pixels. Left plus right may not exceed the width, top plus bottom may not exceed the
        // height, and none may be negative, else 5376.
        if (printDirec + num > width || typeStyle + once > height || typeStyle < 0 || printDirec < 0 || once < 0 || num < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                if (!(i >= margins[1] && i < outEndX && j >= margins[0] && j < outEndY)) {
                    continue;
                }
                // Example: width 100, crop margins all 0 and printDirec 5 make columns 0 to 4
                // white. num 5 makes columns 96 to 99 white, so column 95 is still printed.
                boolean isMarginPixel = (i < margins[1] + printDirec || i > outEndX - num || j < margins[0] + typeStyle || j >= outEndY - once);
                int position = (j * width + i) * 4;

                if (isMarginPixel) {
                    outBuffer.put((byte) 255);
                    continue;
                }

                byte pixel;
                try {
                    byte g = pageBitmap[position + 1];
                    byte b = pageBitmap[position + 2];
                    byte a = pageBitmap[position + 3];
                    boolean isWhite = (g == -1 && b == -1 && a == -1);
                    pixel = isWhite ? (byte) 255 : 0;
                } catch (Exception e) {
                    pixel = -1;
                }
                outBuffer.put(pixel);
            }
        }

        ImageParam outParams = new ImageParam();
        outParams.width = width - margins[1] - margins[3];
        outParams.height = height - margins[0] - margins[2];
        outParams.data = outBuffer.array();
        DebugLog.log(AbstractPrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + outParams.height);
        // The result is accepted only when the cropped width is positive and at most getMaxWidth,
        // and the height is positive; otherwise 6147 is thrown. Millimetre sizes come from the
        // uncropped pixel size, so 384 pixels at 8 pixels per millimetre gives 48 mm.
        if (outParams.width <= getMaxWidth() && outParams.width > 0 && outParams.height > 0) {
            PageData p = buildPageData(outParams.data, outParams.width, outParams.height, false, true);
            p.widthMm = width / getPixelsPerMm();
            p.heightMm = height / getPixelsPerMm();
            p.pageHeight = outParams.height;
            p.pageWidth = outParams.width;
            p.data = outParams.data;
            p.orientation = 0;
            return p;
        } else {
            throw new JCPrinter.PrinterException(6147);
        }
    }

    /**
     * 提交页面打印任务并开始打印
     */
    @Override
    public synchronized void commitData(PagePrintTask pagePrintTask, String type, String extra) {
        // Synchronized on the task object, so two commits cannot run printPage at the same time.
        // In any state other than 0, 1 or 5, the page is dropped without a callback.
        int state = printState.get();
        if (state == 0 || state == 1 || state == 5) {
            printTask = pagePrintTask;
            DebugLog.log(AbstractPrintTask.class.getSimpleName(), "commitData", "task is " + pagePrintTask.toString());
            printerInfo = extra;
            // The page comes from the task's pageData, which has to be a PageData or the cast
            // throws.
            currentPage = (PageData) pagePrintTask.pageData;
            try {
                printPage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 使用外部提供的 InputStream/OutputStream 开始打印作业
     * 保存流与回调，并将状态置为空闲
     */
    @Override
    public void startJob(@NonNull PrintCallback printCallback, InputStream inputStream, OutputStream outputStream) {
        // Unlike the callback-only startJob, this sends no print-start command. State 0 makes
        // printPage send it before the first page.
        pageIndex = 1;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.printCallback = printCallback;
        DebugLog.info("NiimbotPrinterTask", "startJob", "inputStream:" + inputStream + "  this:" + this);
        DataSend.sCancelJob = false;
        try {
            // Clears the PrintStateManager finished flag, which endJob and cancelJob set again.
            PrintStateManager.getInstance().setFinished(false);
            printState.set(0);
            DebugLog.info("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_IDLE");
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }


    /**
     * 返回当前页码（作业中从 1 开始）
     */
    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * 返回对当前页面打印任务对象的引用
     */
    @Override
    public PagePrintTask getPagePrintTask() {
        // Null after cancelJob.
        return printTask;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ── 内部打印逻辑 ──────────────────────────────────────────────────────
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 打印当前提交的页面
     */
    public void printPage() {
        PageData pageData;
        // The task is captured in a local because cancelJob sets the field to null, and the local
        // drives the loop.
        PagePrintTask pagePrintTask = printTask;
        try {
            // An empty byte array clears the ignored-error set in DataProcess before each print.
            DataProcess.setIgnoredErrors(new byte[0]);
            if (needsInitialReset()) {
                PrintStateManager.getInstance().setFinished(false);
            }

            synchronized (pageLock) {
                DebugLog.log(AbstractPrintTask.class.getSimpleName(), "printPage", "begin state:" + printState.get());
                // States 2 and 3 end the call without sending anything. State 0 triggers the
                // print-start command, which moves the state to 1.
                if (printState.get() == 2 || printState.get() == 3) {
                    return;
                }
                DebugLog.info("NiimbotPrinterTask", "startJob", "printPage");
                if (printState.get() == 0) {
                    sendPrintStart();
                }
                // The same currentPage is resent on each pass until the task reports finished or
                // the state leaves 1. Each pass sends page start, page height, line data and page
                // end, then calls markPagePrinted and posts progress.
                while (!pagePrintTask.isFinished() && printState.get() == 1) {
                    DebugLog.log(AbstractPrintTask.class.getSimpleName(), "printPage", "send PageData begin");
                    sendPageStart();
                    pageData = currentPage;
                    sendPageHeight(pageData);
                    sendPrintData(pageData);
                    sendEndPage();
                    pagePrintTask.markPagePrinted();
                    notifyProgress(pagePrintTask.getCurrent(), pagePrintTask.getTotal());
                    // The loop breaks here only when nothing remains and the state is 2. Otherwise
                    // it waits 10 ms on pageLock, which releases the monitor so cancelJob can run
                    // between pages.
                    if (printTask.remain <= 0 && printState.get() == 2) {
                        DebugLog.log(AbstractPrintTask.class.getSimpleName(), "startPrint", "pagePrintTask.remain is" + printTask.remain + "----print state is " + printState);
                        break;
                    } else {
                        try {
                            pageLock.wait(10);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so the interrupt stays visible while the
                            // loop continues.
                            Thread.currentThread().interrupt();
                        }
                        DebugLog.log(AbstractPrintTask.class.getSimpleName(), "printPage", "send PageData end, state:" + printState.get());
                    }
                }
            }
        } catch (JCPrinter.PrinterException e) {
            // State 4 is set before reporting. handleException suppresses only on state 3, so this
            // error still reaches the callback unless its code is ignored.
            printState.set(4);
            handleException(e);
        }

        DebugLog.log(AbstractPrintTask.class.getSimpleName(), "printPage", "end state:" + printState);
    }


    // ═══════════════════════════════════════════════════════════════════════
    // ── 命令发送 ──────────────────────────────────────────────────────────
    // ═══════════════════════════════════════════════════════════════════════

    /** 发送打印开始指令（已处于开始状态时不再发送），并将状态置为开始；失败时抛出错误码 2306 */
    public void sendPrintStart() {
        // The start command is sent only when the state is not already 1. A nonzero reply sets
        // state 4 and throws 2306. After a successful or skipped send, the state becomes 1.
        if (printState.get() != 1 && DataSend.printStartInstructionSend(outputStream, inputStream) != 0) {
            printState.set(4);
            throw new JCPrinter.PrinterException(2306);
        }
        DebugLog.info("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_START");
        printState.set(1);
    }

    /** 发送页开始命令；失败时抛出错误码 5637 */
    public void sendPageStart() {
        // A nonzero result marks the job failed (state 4) before throwing.
        if (DataSend.printPageStartInstructionSend(outputStream, inputStream, printCallback) == 0) {
            DebugLog.info("NiimbotPrinterTask", "sendPageStart", "页开始成功");
            return;
        }
        printState.set(4);
        throw new JCPrinter.PrinterException(5637);
    }

    /** 向打印机发送页面高度命令；失败时抛出错误码 5642 */
    public void sendPageHeight(PageData pageData) {
        // The height sent is the page's row count in pixels. A failure here does not set state 4
        // itself; the catch in printPage does that.
        int status = DataSend.printPageHeightInstructionSend(pageData.pageHeight, outputStream, inputStream, printCallback);
        if (status == 0) {
            return;
        }
        throw new JCPrinter.PrinterException(5642);
    }

    /** 如果作业已中止则返回 true */
    public boolean isJobAborted() {
        return printState.get() == 3;
    }

    /** 返回在错误时应被抑制的错误码 */
    public HashSet<Integer> getIgnoredErrorCodes() {
        // Returns a new empty set on each call, so no code is suppressed unless a subclass
        // overrides this method.
        return new HashSet<>();
    }

    /** 记录异常，并在未中止且未被忽略时回调错误 */
    public void handleException(JCPrinter.PrinterException printerException) {
        DebugLog.logException(AbstractPrintTask.class.getSimpleName(), "handleException", printerException);
        PrintCallback callback = printCallback;
        // A missing callback, an aborted job (state 3) or an ignored code suppresses the report.
        // The exception is logged in every case.
        if (callback == null || isJobAborted() || getIgnoredErrorCodes().contains(printerException.errorCode)) {
            return;
        }
        callback.onError(printerException.errorCode);
    }


    /** 在主线程上发布只含进度的回调 */
    public void notifyProgress(int current, int total) {
        // printCallback is read when the runnable runs on the main thread, not when it is posted.
        // The extra-data map is always empty here.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                printCallback.onProgress(current, total, new HashMap<>());
            }
        });
    }

    /** 在主线程上发布带有额外数据的进度回调 */
    public void notifyProgressWithData(int current, int total, HashMap<String, Object> extra) {
        // The same map object is handed over, so changes the caller makes after posting are
        // visible to the callback.
        final HashMap<String, Object> finalExtra = extra;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                printCallback.onProgress(current, total, finalExtra);
            }
        });
    }

    /** 向打印机发送页结束命令；失败时抛出错误码 5638 */
    public void sendEndPage() {
        // Waits for the end-page acknowledgement through DataCheck. Any nonzero status throws
        // without changing printState.
        int status = DataCheck.checkEndPage(15, outputStream, inputStream, printCallback);
        DebugLog.info(AbstractPrintTask.class.getSimpleName(), "sendEndPage", "receive response");
        if (status == 0) {
            return;
        }
        throw new JCPrinter.PrinterException(5638);
    }

    /**
     * 向打印机发送结束作业命令
     */
    public boolean sendEndJob() {
        DebugLog.log(AbstractPrintTask.class.getSimpleName(), "sendEndJob", "begin");
        try {
            // A failure is reported to the callback with code 5632 and a second argument of 3,
            // then returned as false rather than thrown, so cancelJob and endJob carry on after
            // it.
            if (DataCheck.checkEndJob(15, outputStream, inputStream, printCallback) == 0) {
                return true;
            }
            PrintCallback printCallback2 = printCallback;
            if (printCallback2 != null) {
                printCallback2.onError(5632, 3);
            }
            return false;
        } finally {
            DebugLog.log(AbstractPrintTask.class.getSimpleName(), "sendEndJob", "end");
        }
    }

    /**
     * 在页级别向打印机发送打印数据
     * - 写入每个分段的各行；剩余高度不小于 batchHeight 时在该分段后进行校验
     */
    public void sendPrintData(PageData pageData) {
        // index counts acknowledgement checks, and rem counts rows not yet covered by one. With
        // pageHeight 450 and batchHeight 200, check 1 runs after section 1 and rem drops to 250.
        // Check 2 runs after section 2 and rem drops to 50, and later sections get no check.
        int index = 1;
        int rem = pageData.pageHeight;
        DebugLog.log(AbstractPrintTask.class.getSimpleName(), "sendPrintData", "pageHeight is " + rem);
        for (PageData.PrintSection section : pageData.sections) {
            for (PageData.PrintLine line : section.lines) {
                writeLineData(line);
            }
            if (rem < batchHeight) {
                continue;
            }
            int index2 = index + 1;
            // The last argument is true only while the state is 0. A failed check throws 1539.
            if (!DataCheck.printCheckData200(outputStream, inputStream, index, printState.get() == 0)) {
                throw new JCPrinter.PrinterException(1539);
            }
            rem -= batchHeight;
            index = index2;
        }
    }

    /**
     * 由图像数据生成分段打印数据
     */
    public PageData buildPageData(byte[] imagedate, int width, int heigth, boolean scanAgain, boolean isSingle) {
        // Forwards the raster to PageDataFactory with the fixed value 200 and this printer's
        // maximum width.
        return PageDataFactory.createPageData(imagedate, width, heigth, 200, getMaxWidth(), scanAgain, isSingle);
    }

    /**
     * 将一条打印行写入输出流并等待
     */
    public void writeLineData(PageData.PrintLine printLine) {
        try {
            // An IOException from the write becomes 5632.
            DataSend.writeData(outputStream, printLine.data);
            // After each line, the thread busy-waits until at least one millisecond has passed. It
            // fills a StringBuffer, exposed in delayBuffer during the wait and cleared afterwards.
            long begin = System.currentTimeMillis();
            StringBuffer buffer = new StringBuffer();
            delayBuffer = buffer;
            while (System.currentTimeMillis() - begin < 1) {
                buffer.append("1111111111");
            }
            delayBuffer = null;
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * 发送命令：设置打印张数。
     * 返回 -1 时抛出错误码 5632，其他非 0 状态码直接作为错误码抛出。
     */
    public void sendPrintTimes(int printTime) {
        int status = DataSend.printTimesInstructionSend(printTime, outputStream, inputStream, printCallback);
        if (status != 0) {
            if (status == -1) {
                throw new JCPrinter.PrinterException(5632);
            }
            throw new JCPrinter.PrinterException(status);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ── 工具方法 ──────────────────────────────────────────────────────────
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 在 arr1 的 [start, end) 范围内查找 arr2。
     * 如果未找到或参数无效返回 -1。
     */
    public int indexOfBytes(byte[] arr1, byte[] arr2, int start, int end) {
        // Null or empty arrays give -1, and end is clamped to the length of arr1. A match counts
        // only when i plus the length of arr2 is strictly below end. With arr1 {1,2,3,4}, arr2
        // {3,4}, start 0 and end 4, the candidate at i 2 fails because 2 plus 2 is not below 4, so
        // the result is -1.
        if (arr1 == null || arr2 == null || arr1.length == 0 || arr2.length == 0) {
            return -1;
        }
        if (end > arr1.length) {
            end = arr1.length;
        }
        for (int i = start; i < end; i++) {
            if (arr1[i] == arr2[0] && i + arr2.length < end) {
                int j = 1;
                while (j < arr2.length && arr1[i + j] == arr2[j]) {
                    j++;
                }
                if (j == arr2.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ── 子类必须实现的抽象方法 ─────────────────────────────────────────────
    // ═══════════════════════════════════════════════════════════════════════

    /** 最大打印宽度 */
    public abstract int getMaxWidth();

    /** 毫米转像素，小数部分向上取整 */
    @Override
    public int mm2Pix(double mm) {
        // A fractional part under 1e-10 counts as exact and is not rounded up. At 8 pixels per
        // millimetre, 10.1 mm gives 80.8, which becomes 81, while 10 mm gives exactly 80.
        double f = mm * getPixelsPerMm();
        int value = (f - ((double) ((long) Math.floor(f))) < 1.0E-10d ? 0 : 1) + ((int) f);
        return value;
    }

    /** 每毫米像素数 */
    public abstract float getPixelsPerMm();

    /** 基于偏移的边距像素 [top,left,bottom,right] */
    public abstract int[] calcMarginPixels(int allHeigth, int num, double inputWidth, double inputHeight);

}
