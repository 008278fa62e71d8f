/*
 * Turns page images into one-byte-per-dot black and white rasters, encodes them as PageData and
 * streams them to a printer over the task's output and input streams as a sequence of start, page,
 * data and end commands. Three generatePageData overloads accept a raw four-byte-per-dot buffer, a
 * page description rendered by NBCanvasImageApi from JSON printer info, or an Android Bitmap. Each
 * crops by the subclass margins, whitens the requested padding and thresholds the rest. A job runs
 * startJob, then commitData, which calls printPage to loop over page start, page height, data
 * chunks and end page for every copy. The shared atomic state and lock coordinate that loop with
 * pause, cancelJob and endJob.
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
import com.niimbot.canvas.image.NBCanvasImage;
import com.niimbot.canvas.image.NBCanvasImageApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPrintTask implements PrintTask {
    /**
     * Set by the three-argument startJob, or by endJob while still null; every send helper writes
     * to outputStream and reads the printer's replies from inputStream.
     */
    public InputStream inputStream;

    public OutputStream outputStream;

    /**
     * This class only resets it to 1 in the three-argument startJob and returns it from
     * getPageIndex.
     */
    public int pageIndex = 1;

    public PrintCallback callback;

    /**
     * Set by commitData from task.data and sent once per pass of the printPage loop; task.data
     * must be a PageData or the cast in commitData throws.
     */
    public PageData currentPage;

    /**
     * cancelJob sets this to null; printPage reads its remain count after each copy.
     */
    public PageQuantity printTask;

    /**
     * Job state as used here: 0 after startJob, endJob or resume; 1 after a successful print
     * start; 2 while pause sends end job; 3 after cancel or a failed page generation; 4 after a
     * failed send; 6 once paused. commitData also accepts 5, which this class never sets.
     */
    public AtomicInteger state = new AtomicInteger();

    /**
     * Static, so one value is shared by all tasks; sendPrintData runs a data check after each page
     * set for as long as at least this many dots of height remain.
     */
    public static int chunkHeight = 200;

    public int pageLimit = 200;

    public final Object lock = new Object();

    public int printIndex = 0;

    /**
     * Bound to the main looper, so onProgress runs on the UI thread even though printPage runs on
     * whatever thread called commitData.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean isBusy = false;

    public int printQuantity = 0;

    /**
     * Passed as the first argument to getMargins by the bitmap overload of generatePageData; it
     * starts at -1.
     */
    public int direction = -1;

    /**
     * mm2Pix multiplies millimetres by this value, so it acts as dots per millimetre; the raw
     * overload also divides dot sizes by it.
     */
    public abstract float getDpi();

    /**
     * The raw overload rejects a cropped width above this value, and createPageData passes it to
     * the encoder.
     */
    public abstract int getMaxWidth();

    /**
     * 获取排版边距
     *
     * @return [top, left, bottom, right]
     */
    public abstract int[] getMargins(int cutMode, int offset, double width, double height);

    /**
     * 缓存区
     */
    public StringBuffer scratchBuffer;

    /**
     * buff holds four bytes per dot in rows of width dots. For example width 100, height 50 and
     * getMargins [2, 3, 4, 5] keep columns 3 to 94 and rows 2 to 45, which gives a 92 by 44 image
     * of 4048 bytes.
     */
    @Override
    public Object generatePageData(int cutMode, byte[] buff, int width, int height, int marginTop, int marginLeft, int marginBottom, int marginRight, int reserved) {
        // Checked before anything is allocated; a 100 by 50 page needs at least 20000 bytes.
        if (buff.length < width * 4 * height) {
            throw new JCPrinter.PrinterException(6656);
        }
        int[] margins = getMargins(cutMode, 0, width, height);
        int right = width - margins[3];
        int bottom = height - margins[2];
        // One byte per kept dot; the loops put exactly one byte for each dot inside the crop, so
        // array() returns a fully written image.
        ByteBuffer buffer = ByteBuffer.allocate((right - margins[1]) * (bottom - margins[0]));

        // Padding must be non-negative and, on each axis, no larger than the full page size.
        if (marginLeft + marginRight > width || marginTop + marginBottom > height || marginTop < 0 || marginLeft < 0 || marginBottom < 0 || marginRight < 0) {
            throw new JCPrinter.PrinterException(5376);
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                // Dots outside the subclass crop are dropped and get no byte at all.
                if (margins[1] > x || x >= right || margins[0] > y || y >= bottom) {
                    continue;
                }

                boolean isPaddingPixel = false;
                // 左右内边距判定
                if (x < margins[1] + marginLeft
                        || x > right - marginRight)
                {
                    isPaddingPixel = true;
                }
                // 上下内边距判定
                if (y < margins[0] + marginTop
                        || y >= bottom - marginBottom)
                {
                    isPaddingPixel = true;
                }

                // The offset uses the full width because buff is the uncropped source.
                int i = (y * width + x) * 4;
                if (isPaddingPixel) {
                    buffer.put((byte) 0xFF);
                    continue;
                }
                int temp = 0xFF;

                try {
                    int tempb = buff[i + 1];
                    int tempg = buff[i + 2];
                    int tempr = buff[i + 3];
                    // As signed bytes -1 equals 0xFF, so a dot prints white only when bytes 1 to 3
                    // are all 255; byte 0 is ignored and every other value prints black.
                    if (tempb == -1 && tempg == -1 && tempr == -1) {
                        temp = 0xFF;
                    } else {
                        temp = 0x000000;
                    }
                } catch (Exception e) {
                    // pixels outside the source data stay white
                }
                buffer.put((byte) temp);
            }
        }

        ImageParam image = new ImageParam();
        image.width = width - margins[1] - margins[3];
        image.height = height - margins[0] - margins[2];
        image.data = buffer.array();

        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "generatePageData", "pageHeight is " + image.height);
        if (image.width > getMaxWidth()) {
            throw new JCPrinter.PrinterException(6147);
        }

        // Reached when the subclass margins use up the whole page on one axis.
        if (image.width <= 0 || image.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }
        PageData compressedData = createPageData(image.data, image.width, image.height, false, true);

        // Holds the page size divided by getDpi, which is millimetres given how mm2Pix uses it.
        compressedData.xDpi = (float) width / this.getDpi();
        compressedData.yDpi = (float) height / this.getDpi();
        // widthDots takes the image height and heightDots the width; sendPageHeight and
        // sendPrintData both read widthDots as the page height in dots.
        compressedData.widthDots = image.height;
        compressedData.heightDots = image.width;
        compressedData.bytes = image.data;
        compressedData.copies = 0;
        return compressedData;
    }

    /**
     * 开始打印作业
     * 发送打印开始指令，并将状态置为开始
     */
    @Override
    public void startJob(@NonNull PrintCallback callback) {
        // Resets the static cancel flag held by DataSend. sendPrintStart uses the task's current
        // streams, so they must already be set.
        this.callback = callback;
        DataSend.sCancelJob = false;
        try {
            sendPrintStart();
        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    /**
     * 生成用于打印的页面数据（图片模式）
     *
     * @param pageType 打印数据
     * @param pageArgs 打印机信息 JSON 字符串，含 printerImageProcessingInfo（宽度、高度、方向、边距、偏移、打印份数）
     * @param jobArgs  传给 getMargins 的第一个参数
     * @return PageData 对象，失败时返回 null
     */
    @Override
    public Object generatePageData(String pageType, String pageArgs, int jobArgs) {
        // pageArgs must hold printerImageProcessingInfo with printQuantity, plus width and height
        // in millimetres; orientation, margin and the two offsets are optional. On a JSON error, a
        // PrinterException or any other exception the state becomes 3, callback.onError gets the
        // printer code or 6656, and null is returned, so callback must already be set.
        try {
            JSONObject pageJson = new JSONObject(pageArgs);
            JSONObject imageInfo = pageJson.getJSONObject("printerImageProcessingInfo");
            this.printQuantity = imageInfo.getInt("printQuantity");
            double width = imageInfo.getDouble("width");
            double height = imageInfo.getDouble("height");

            if (width <= 0 || height <= 0) {
                throw new JCPrinter.PrinterException(6147);
            }
            int pageOrientation = 0;
            if (imageInfo.has("orientation")) {
                pageOrientation = imageInfo.getInt("orientation");
            }
            // Only the four right angles are accepted; when absent the orientation is 0.
            if (pageOrientation != 0 && pageOrientation != 90 && pageOrientation != 180 && pageOrientation != 270) {
                throw new JCPrinter.PrinterException(6400);
            }

            // The subclass gets jobArgs, the orientation and the page size converted to dots.
            int[] margins = getMargins(jobArgs, pageOrientation, mm2Pix(width), mm2Pix(height));

            PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "generatePageData", "SDK测试-开始生成数据，打印数据为:" + pageType + ",打印机信息数据为:" + pageJson.toString());
            float[] margin = new float[4];
            margin[0] = 0;
            margin[1] = 0;
            margin[2] = 0;
            margin[3] = 0;

            // The order is top, left, bottom, right; exactly four non-negative values are needed,
            // and when the key is absent all four stay 0.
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
            // optInt gives 0 when the key is absent.
            int horizontalOffset = imageInfo.optInt("horizontalOffset");
            int verticalOffset = imageInfo.optInt("verticalOffset");

            if ((mLeft + mRight > width || mTop + mBottom > height) || (mTop < 0 || mLeft < 0 || mBottom < 0 || mRight < 0)) {
                throw new JCPrinter.PrinterException(5376);
            }

            float widthPixelsPerMm = getDpi();
            float heightPixelsPerMm = getDpi();
            float[] marginPix = new float[4];
            marginPix[0] = mTop;
            marginPix[1] = mLeft;
            marginPix[2] = mBottom;
            marginPix[3] = mRight;

            // The offsets go vertical first, then horizontal.
            float[] imageOffsets = new float[2];
            imageOffsets[0] = verticalOffset;
            imageOffsets[1] = horizontalOffset;
            // The renderer returns a four-byte-per-dot image of pageType, drawn with getDpi as
            // dots per millimetre on both axes.
            NBCanvasImage imgIn = NBCanvasImageApi
                    .nPrintDrawMargin(pageOrientation, pageType, widthPixelsPerMm, heightPixelsPerMm, false, marginPix, imageOffsets, new int[0]);

            if (imgIn == null || imgIn.data == null || imgIn.data.length < width * 4 * height) {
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

            // Same crop as the raw overload, but sized from the rendered image rather than from
            // the requested page.
            ByteBuffer outBuffer = ByteBuffer.allocate((outEndX - outStartX) * (outEndY - outStartY));
            byte[] imgInBytes = imgIn.data;

            for (int j = 0; j < imgInHeight; j++) {
                for (int i = 0; i < imgInWidth; i++) {
                    if (!(i >= margins[1] && i < outEndX && j >= margins[0] && j < outEndY)) {
                        continue;
                    }
                    // One test covers all four padding sides; padding dots are written as white.
                    boolean isMarginPixel = (i < margins[1] + mLeft || i > outEndX - mRight || j < margins[0] + mTop || j >= outEndY - mBottom);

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
                        // -1 is 0xFF, so a dot that cannot be read prints white.
                        pixel = -1;
                    }
                    outBuffer.put(pixel);
                }
            }

            ImageParam outParams = new ImageParam();
            outParams.width = imgInWidth - margins[1] - margins[3];
            outParams.height = imgInHeight - margins[0] - margins[2];
            outParams.data = outBuffer.array();
            PageData p = createPageData(outParams.data, outParams.width, outParams.height, false, true);
            p.xDpi = width;
            p.yDpi = height;
            // Any orientation other than 0 marks the page as rotated.
            p.rotated = pageOrientation != 0;
            p.bytes = outParams.data;
            return p;
        } catch (JSONException e) {
            state.set(3);
            callback.onError(6656);
        } catch (JCPrinter.PrinterException e) {
            state.set(3);
            callback.onError(e.errorCode);
        } catch (Exception e) {
            state.set(3);
            callback.onError(6656);
        }
        return null;
    }

    /**
     * 生成用于打印的页面数据（位图模式）
     */
    @Override
    public Object generatePageData(int id, Bitmap pageBitmap, float width, float height, int typeStyle, int printDirec, int once, int num, int enlarge) {
        try {
            if (id != 0 && id != 90 && id != 180 && id != 270) {
                throw new JCPrinter.PrinterException(6400);
            }
            // The canvas is sized from the millimetre page size; at a getDpi of 8, 40 by 30 mm
            // gives 320 by 240 dots. The bitmap is drawn at the origin over white, so uncovered
            // areas print white and overflow is clipped.
            Bitmap mBitmap = Bitmap.createBitmap(mm2Pix(width), mm2Pix(height), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(pageBitmap, 0, 0, null);
            int[] margins = getMargins(direction, id, mm2Pix(width), mm2Pix(height));

            // The page is the canvas itself, four bytes a dot; margins are applied below.
            byte[] imgInBytes = BitmapEncoder.toReorderedPixelBytes(mBitmap);
            int imgInWidth = mBitmap.getWidth();
            int imgInHeight = mBitmap.getHeight();
            int outStartX = margins[1];
            int outEndX = imgInWidth - margins[3];
            int outStartY = margins[0];
            int outEndY = imgInHeight - margins[2];

            ByteBuffer outBuffer = ByteBuffer.allocate((outEndX - outStartX) * (outEndY - outStartY));

            for (int j = 0; j < imgInHeight; j++) {
                for (int i = 0; i < imgInWidth; i++) {
                    if (!(i >= margins[1] && i < outEndX && j >= margins[0] && j < outEndY)) {
                        continue;
                    }
                    // Padding here is once on the left, enlarge on the right, printDirec at the
                    // top and num at the bottom.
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
            // The orientation is not applied to the pixels; it is only recorded as the rotated
            // flag.
            PageData p = createPageData(outParams.data, outParams.width, outParams.height, false, true);
            p.xDpi = width;
            p.yDpi = height;
            p.rotated = id != 0;
            p.bytes = outParams.data;
            return p;
        } catch (Exception e) {
            // 此模式下任何异常均以 6656 回报
            state.set(3);
            callback.onError(6656);
        }
        return null;
    }

    /**
     * All three generatePageData overloads call this with invert false and rightOrder true; it
     * delegates to BitmapEncoder with the fixed value 200 and getMaxWidth().
     */
    public PageData createPageData(byte[] data, int width, int height, boolean invert, boolean rightOrder) {
        return BitmapEncoder.encodeImage(data, width, height, 200, this.getMaxWidth(), invert, rightOrder);
    }

    /**
     * Synchronized on this rather than on lock, so commits run one at a time. A commit in any
     * state other than 0, 1 or 5 is dropped silently. printPage runs on the caller's thread until
     * its loop ends, and its exceptions are only printed.
     */
    @Override
    public synchronized void commitData(final PageQuantity task, String parameter, String printImgType) {
        int state = this.state.get();
        // 只在空闲、已开始或状态5时接收数据
        if (state != 0 && state != 1 && state != 5) {
            return;
        }
        this.printTask = task;
        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "commitData", "task is " + task.toString());
        this.currentPage = (PageData) task.data;
        try {
            printPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stream and callback arguments are ignored; the task's own fields are used. In state 6
     * pause has already sent end job, so it returns at once and the state stays 6. Otherwise the
     * printer gets end job, and state 3 then stops further pages and commits. It returns true even
     * when end job fails.
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "cancelJob", "call method");
        printTask = null;
        // Taking lock waits for printPage, which releases it only in its 10 ms wait between
        // copies.
        synchronized (lock) {
            if (state.get() != 6) {
                sendEndJob();
            } else {
                return true;
            }
        }
        state.set(3);
        PrintStateHolder.getInstance().setEnabled(true);
        return true;
    }

    /**
     * Adopts the given streams only where its own are still null. End job is not sent again after
     * pause (6) or cancel (3). Resetting the state to 0 lets a new job commit, and the finally
     * re-enables the state holder even on failure.
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        boolean isSuccess = true;
        try {
            if (this.outputStream == null) {
                this.outputStream = outputStream;
            }

            if (this.inputStream == null) {
                this.inputStream = inputStream;
            }

            int state = this.state.get();
            if (state != 6 && state != 3) {
                sendEndJob();
            }
            this.state.set(0);

        } catch (JCPrinter.PrinterException e) {
            isSuccess = false;
            handleException(e);
        } finally {
            PrintStateHolder.getInstance().setEnabled(true);
        }
        return isSuccess;
    }

    /**
     * State 3 is also set when generatePageData fails, so handleException stays silent after those
     * failures as well.
     */
    public boolean isCancelled() {
        return state.get() == 3;
    }

    /**
     * State 2 is set before end job goes out, so the printPage loop, which needs state 1, stops
     * and a later printPage returns early. State 6 then tells cancelJob and endJob not to send end
     * job again. The stream arguments are unused.
     */
    public void pause(InputStream inputStream, OutputStream outputStream) {
        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "pause", "begin, state:" + state.get());
        synchronized (lock) {
            state.set(2);
            sendEndJob();
            state.set(6);
        }
        PrintStateHolder.getInstance().setEnabled(true);

        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "pause", "end, state:" + state.get());
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public PageQuantity getPagePrintTask() {
        return printTask;
    }

    /**
     * Only returns the state to 0; the next commitData makes printPage send print start again.
     */
    public void resume(InputStream inputStream, OutputStream outputStream) {
        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "resume", "begin");
        state.set(0);

        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "resume", "end " + state);
    }

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream inputStream, OutputStream outputStream) {
        this.pageIndex = 1;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.callback = callback;
        PrintLog.logInfo("NiimbotPrinterTask", "startJob", "inputStream:" + inputStream + "  this:" + this);
        try {
            PrintStateHolder.getInstance().setEnabled(false);

            this.state.set(0);
            PrintLog.logInfo("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_IDLE");

        } catch (JCPrinter.PrinterException e) {
            handleException(e);
        }
    }

    /**
     * With needsReset() true, as by default, the state holder is disabled on every call. In state
     * 5 no print start is sent and the loop is not entered. Send failures set state 4, and
     * commitData then rejects further pages until endJob or startJob resets the state to 0.
     */
    public void printPage() {
        PageQuantity task = this.printTask;
        try {
            DataProcess.setIgnoredErrors(new byte[0]);

            if (needsReset()) {
                PrintStateHolder.getInstance().setEnabled(false);
            }

            synchronized (this.lock) {
                PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "printPage", "begin state:" + state.get());
                if (state.get() == 2 || state.get() == 3) {
                    // 切停止之后, 不再去发送send pageDate命令
                    return;
                }

                PrintLog.logInfo("NiimbotPrinterTask", "startJob", "printPage");
                // Only an idle task sends print start; in state 1 the job is already open.
                if (this.state.get() == 0) {
                    sendPrintStart();
                }

                // Each pass sends the same currentPage once as one copy and decrements the task,
                // until it is finished or the state leaves 1.
                while (task.isFinished() == false && this.state.get() == 1) {
                    PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "printPage", "send PageData begin");

                    // 开始打印页
                    sendPageStart();

                    // 设置板高
                    sendPageHeight(this.currentPage);

                    sendPrintData(this.currentPage);

                    // 结束打印页
                    sendEndPage();
                    task.decrement();

                    //进度回调
                    this.notifyProgress(task.getPageIndex(), task.getDone());
                    // 判断是否需要结束打印
                    if (this.printTask.remain <= 0 && this.state.get() == 2) {
                        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(),
                                "startPrint", "pagePrintTask.remain is" + this.printTask.remain + "----print state is " + this.state);
                        break;
                    }
                    try {
                        // wait releases lock for up to 10 ms, which is the only point where pause
                        // or cancelJob can take the lock during a job.
                        this.lock.wait(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "printPage", "send PageData end, state:" + state.get());
                }
            }

        } catch (JCPrinter.PrinterException e) {
            this.state.set(4);
            this.handleException(e);
        }
        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "printPage", "end state:" + this.state);
    }

    /**
     * Sends the start instruction unless the state is already 1. A failure sets state 4 and throws
     * 2306; success always ends in state 1.
     */
    public void sendPrintStart() {
        if (this.state.get() != 1) {
            boolean success = DataSend.printStartInstructionSend(this.outputStream, this.inputStream) == 0;
            if (!success) {
                this.state.set(4);
                throw new JCPrinter.PrinterException(2306);
            }
        }
        PrintLog.logInfo("NiimbotPrinterTask", "startJob", "设置为PRINT_STATE_START");
        this.state.set(1);
    }

    //send page start
    public void sendPageStart() {
        if (DataSend.printPageStartInstructionSend(this.outputStream, this.inputStream, this.callback) == 0) {
            PrintLog.logInfo("NiimbotPrinterTask", "sendPageStart", "页开始成功");
        } else {
            this.state.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }

    //send page high
    public void sendPageHeight(final PageData page) {
        // Sends widthDots, which generatePageData filled with the image height.
        if (DataSend.printPageHeightInstructionSend(page.widthDots, this.outputStream, this.inputStream, this.callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * Hook for subclasses; the default true makes printPage disable the state holder on every
     * page.
     */
    public boolean needsReset() {
        return true;
    }

    /**
     * Hook for subclasses; codes in the returned set are not passed to the callback by
     * handleException.
     */
    public HashSet<Integer> getIgnoredErrors() {
        return new HashSet<>();
    }

    public void handleException(JCPrinter.PrinterException e) {
        PrintLog.logException(AbstractPrintTask.class.getSimpleName(), "handleException", e);
        // Reported only when a callback exists, the job is not cancelled and the code is not
        // ignored; onError runs on the calling thread, not through mainHandler.
        if (this.callback != null && !this.isCancelled() && !this.getIgnoredErrors().contains(e.errorCode)) {
            PrintLog.logInfo("NiimbotPrinterTask", "handleException", "打印异常" + e.errorCode);
            this.callback.onError(e.errorCode);
        }
    }

    /**
     * The callback field is read when the post runs, so replacing it before then redirects pending
     * progress.
     */
    public void notifyProgress(final int pageIndex, final int quantityIndex) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AbstractPrintTask.this.callback.onProgress(pageIndex, quantityIndex, null);
            }
        });

    }

    /**
     * 发送页结束请求
     */
    public void sendEndPage() {
        int result = DataCheck.checkEndPage(15, this.outputStream, this.inputStream, this.callback);
        PrintLog.logInfo(AbstractPrintTask.class.getSimpleName(), "sendEndPage", "receive response");
        // Any non-zero result throws 5638, which stops the printPage loop and sets state 4.
        if (result != 0) {
            throw new JCPrinter.PrinterException(5638);
        }
    }

    /**
     * 发送endjob消息
     *
     * @return 是否成功
     */
    public boolean sendEndJob() {
        // A failure is reported as onError(5632, 3) and returns false instead of throwing; the try
        // and finally only add logging.
        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "sendEndJob", "begin");
        try {
            if (DataCheck.checkEndJob(15, this.outputStream, this.inputStream, this.callback) == 0) {
                return true;
            } else {
                if (callback != null) {
                    callback.onError(5632, 3);
                }
                return false;
            }
        } finally {
            PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "sendEndJob", "end");
        }
    }

    /**
     * Writes each page set's lines, then runs a check while at least chunkHeight rows remain. For
     * example, widthDots 450 with chunkHeight 200 checks index 1 after the first set, leaving 250,
     * and index 2 after the second, leaving 50; a third set gets no check. The last argument is
     * true only in state 0.
     */
    public void sendPrintData(final PageData currentPage) {
        int chunkIndex = 1;
        int currentPageHeight = currentPage.widthDots;
        PrintLog.logDebug(AbstractPrintTask.class.getSimpleName(), "sendPrintData", "pageHeight is " + currentPageHeight);
        for (PageData.PageSet page : currentPage.pageSets) {
            for (PageData.PageLine line : page.lines) {
                this.sendChunk(line);
            }
            if (currentPageHeight >= chunkHeight) {
                boolean isPrint = DataCheck.printCheckData200(this.outputStream, this.inputStream, chunkIndex, this.state.get() == 0);
                chunkIndex++;
                currentPageHeight -= chunkHeight;
                if (!isPrint) {
                    throw new JCPrinter.PrinterException(1539);
                }
            }
        }

    }

    /**
     * 向打印机发送数据
     * @param compressedLine
     */
    public void sendChunk(PageData.PageLine compressedLine) {

        // An IOException becomes a 5632 PrinterException; scratchBuffer is non-null only during
        // the wait.
        try {
            DataSend.writeData(this.outputStream, compressedLine.bytes);
            long currentSystemTime = System.currentTimeMillis();
            this.scratchBuffer = new StringBuffer();
            // busy-wait about 1 ms after each chunk
            do {
                if (System.currentTimeMillis() - currentSystemTime >= 1L) {
                    this.scratchBuffer = null;
                    return;
                }

                this.scratchBuffer.append("1111111111");
            } while (true);
        } catch (IOException e) {
            throw new JCPrinter.PrinterException(5632);
        }
    }

    /**
     * -1 becomes 5632; any other non-zero result is thrown as its own code.
     */
    public void sendPrintTimes(int copies) {
        int pRet = DataSend.printTimesInstructionSend(copies, this.outputStream, this.inputStream, this.callback);
        if (pRet != 0) {
            if (pRet == -1) {
                throw new JCPrinter.PrinterException(5632);
            } else {
                throw new JCPrinter.PrinterException(pRet);
            }
        }
    }


    @Override
    public int mm2Pix(double mm) {
        double px = mm * this.getDpi();
        if (px - Math.floor(px) >= 1.0E-10D) {
            px = (double) ((int) px + 1);
        }
        return (int) px;
    }

    /**
     * Returns the first i from from onward where every byte of seek matches, and -1 when either
     * array is null or empty or nothing matches; to is clamped to buff.length.
     */
    public int indexOf(byte[] buff, byte[] seek, int from, int to) {
        if (buff != null && seek != null && buff.length != 0 && seek.length != 0) {
            if (to > buff.length) {
                to = buff.length;
            }

            for (int i = from; i < to; ++i) {
                if (buff[i] == seek[0]) {
                    if (i + seek.length >= to) {
                        break;
                    }

                    int matched = 1;

                    while (true) {
                        if (matched >= seek.length || buff[i + matched] != seek[matched]) {
                            if (matched == seek.length) {
                                return i;
                            }
                            break;
                        }
                        ++matched;
                    }
                }
            }

            return -1;
        } else {
            return -1;
        }
    }
}
