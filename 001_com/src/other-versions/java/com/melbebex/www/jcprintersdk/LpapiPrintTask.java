/*
 * Drives label printing through an LPAPI object, turning page data into Bitmaps and submitting
 * them as LPAPI jobs. commitJob renders and prints a whole job in one call, while the page path
 * runs generatePageData and then commitData, whose printPage loop submits a job and blocks on lock
 * until handlePrintSuccess, handleError, cancelPrint or resume wakes it. The fields taskState,
 * printState, needCommitData and printDone are shared between that waiting thread and the threads
 * calling the success, error, cancel and pause methods, and together decide whether the next loop
 * pass resubmits, waits again or exits.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.syrovia.lpapi.LPAPI;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.BasePrinterTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintTaskBase;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.UnitConversionUtil;
import com.jingchen.jcimagesdk.ImageParam;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LpapiPrintTask extends PrintTaskBase {

    /**
     * Every print, cancel and end request is forwarded to this object, so it must be non-null
     * before any job method runs.
     */
    public LPAPI lpapi;

    //为-100说明不设置
    public int gapType = -100;

    /**
     * Set only by handlePrintSuccess and cleared at each job start or commit; cancelPrint polls it
     * to tell whether the printer finished before it gives up.
     */
    public boolean printDone;

    /**
     * Used by mm2Pix, the pix2mm conversions and maxPrintWidthPix; stays 8 unless setPixelsPerMm
     * changes it.
     */
    public int pixelsPerMm = 8;

    public PagePrintTask pageTask = null;

    /**
     * 0 initially and after an error, 1 while printPage waits for a job result, 2 after a success;
     * pausePrint waits for it to leave 1.
     */
    public int printState = 0;

    /**
     * When true the next printPage pass submits the drawn job again; only a wait that ends with
     * printState still 1 drops it to false, so a wait without a result does not resubmit.
     */
    public boolean needCommitData = true;

    public LpapiPrintTask(LPAPI lpapi) {
        this.lpapi = lpapi;
    }

    @Override
    public void startJob(@NonNull PrintCallback callback) {
        super.startJob(callback);
        printDone = false;
        this.taskState = 1;
        this.cancelled = false;
    }

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream in, OutputStream out) {
        // Unlike the overload above, the base class startJob is not called; only the callback and
        // the flags are reset.
        this.printCallback = callback;
        printDone = false;
        this.taskState = 1;
        this.cancelled = false;
    }


    @Override
    public void commitJob(@NonNull String printModel, @NonNull String text, @NonNull String imagePath, @NonNull OutputStream out, @NonNull InputStream in) {
        printDone = false;
        if (!checkJobParams(printModel, text)) {
            onJobError(1540);
            return;
        }
        // A null result ends the call without this method reporting an error code.
        JSONObject params = parseJobParams(printModel, text);
        if (params == null) {
            return;
        }
        //打包图片数据
        Bitmap bitmap = BitmapFileUtils.genBitmap(printModel, params.toString());
        if (bitmap == null) {
            onJobError(1538);
            return;
        }
        //打印图片
        int widthMm = (int) UnitConversionUtil.pix2mm(bitmap.getWidth(), getPixelsPerMm());
        int heightMm = (int) UnitConversionUtil.pix2mm(bitmap.getHeight(), getPixelsPerMm());

        if (widthMm < 0 || heightMm < 0) {
            onJobError(1540);
            return;
        }
        try {
            // The job is opened once; each pass draws the same bitmap and commits it, and the loop
            // stops early once cancelled becomes true, as handleError sets it.
            lpapi.startJob(widthMm, heightMm, 0);
            for (int i = 0; i < getCopies(text) && !this.cancelled; i++) {
                lpapi.drawBitmap(bitmap, 0, 0, widthMm, heightMm);
                // A gapType of -100 means setGapType was never called, so only the mode is sent;
                // otherwise both values go through buildJobParams.
                if (gapType != -100) {
                    lpapi.commitJobWithParam(
                            buildJobParams(printMode, gapType)
                    );
                } else {
                    lpapi.commitJobWithParam(
                            buildGapParams(printMode)
                    );
                }
            }

        } catch (JSONException e) {
            printCallback.onError(1540);
        }
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream in, PrintCallback callback) {
        return cancelPrint();
    }

    @Override
    public boolean cancelPrint() {
        // lpapi.cancel is issued first, then pageTask is cleared so the printPage loop condition
        // fails as soon as that thread wakes.
        super.cancelPrint();
        lpapi.cancel();
        taskState = 0;
        pageTask = null;
        int i = 0;
        boolean normalEnd = false;
        // Polls printDone up to 100 times at 10 ms, about one second, ignoring interrupts; the
        // return value reports whether a success arrived in that window.
        while (i < 100) {
            if (printDone) {
                normalEnd = true;
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            i++;
        }
        taskState = 0;
        // notifyAll wakes any thread blocked in printPage's lock.wait so it sees the cleared state
        // and leaves its loop.
        synchronized (lock) {
            lock.notifyAll();
        }
        PrintLog.debug(LpapiPrintTask.class.getSimpleName(), "cancelPrint", "end");
        return normalEnd;
    }

    @Override
    public boolean endJob(OutputStream out, InputStream in, PrintCallback callback) {
        // Returns true whatever lpapi.endJob does.
        lpapi.endJob();
        taskState = 0;
        return true;
    }

    @Override
    public void commitData(PagePrintTask pageTask, String printModel, String text) {
        // Prints on the calling thread: printPage returns only once the page is finished, paused,
        // cancelled or failed.
        this.pageTask = pageTask;
        printPage();
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public int getPixelsPerMm() {
        return pixelsPerMm;
    }

    /**
     * For example a deviceWidth of 48 at 8 pixels per mm allows 384 pixels.
     */
    public int maxPrintWidthPix() {
        return lpapi.getPrinterInfo().deviceWidth * pixelsPerMm;
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds up to the next whole pixel unless the fraction is under 1e-10: 2.3 mm at 8 px/mm
        // is 18.4 and gives 19, while 2.5 mm is exactly 20 and gives 20.
        double delta = mm * getPixelsPerMm();
        if (delta - Math.floor(delta) >= 1e-10) {
            return (int) delta + 1;
        } else {
            return (int) delta;
        }
    }

    @Override
    public Object generatePageData(int orientation, byte[] data, int width, int height,
                                   int topMargin, int leftMargin, int bottomMargin, int rightMargin, int reserved) {
        // The source must hold at least 4 bytes per pixel, so a 10 x 5 page needs 200 bytes or
        // 6656 is thrown.
        if (data.length < width * 4 * height) {
            throw new JCPrinter.PrinterException(6656);
        }
        // calcMargins in this class fills only index 1, so trimming[0], [2] and [3] are 0,
        // newWidth equals width, newHeight equals height, and only the trimmed columns at the
        // start of each row are dropped.
        int[] trimming = calcMargins(orientation, 0, width, height);
        int newWidth = width - trimming[3];
        int newHeight = height - trimming[2];
        PrintLog.debug(BasePrinterTask.class.getSimpleName(), "generatePageData", "data ： " + new String(data));
        //转成单色数据，边距部分填白
        ByteBuffer byteBuffer = ByteBuffer.allocate((newWidth - trimming[1]) * (newHeight - trimming[0]));
        // Margins arrive in mm and are converted with mm2Pix; they must be non-negative and each
        // opposing pair must fit inside the page, otherwise 5376 is thrown.
        if (mm2Pix(leftMargin) + mm2Pix(rightMargin) > width || mm2Pix(topMargin) + mm2Pix(bottomMargin) > height || topMargin < 0 || leftMargin < 0 || bottomMargin < 0 || rightMargin < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // Trimmed pixels are skipped entirely, so they take no slot in the buffer.
                if (j < trimming[1] || j >= newWidth || i < trimming[0] || i >= newHeight) {
                    continue;
                }
                // Pixels in the margin bands are written as 255, which the colour pass below
                // renders white.
                boolean space = j < trimming[1] + mm2Pix(leftMargin) || j > newWidth - mm2Pix(rightMargin) || i < trimming[0] + mm2Pix(topMargin) || i > newHeight - mm2Pix(bottomMargin);
                int r = 0, a = 0;
                // The second byte of each 4-byte pixel is the value kept; when it lies past the
                // end of data, 255 is used instead.
                if ((width * i + j) * 4 + 1 < data.length) {
                    a = data[(width * i + j) * 4 + 1];
                } else {
                    a = 255;
                }
                r = data[(width * i + j) * 4];

                if (space) {
                    byteBuffer.put((byte) 255);
                } else {
                    byteBuffer.put((byte) a);
                }

            }
        }

        ImageParam param = new ImageParam();
        param.width = width - trimming[1] - trimming[3];
        param.height = height - trimming[0] - trimming[2];
        param.data = byteBuffer.array();


        PrintLog.debug(BasePrinterTask.class.getSimpleName(), "generatePageData", "pageHeight is " + param.height);
        // Size checks run after the buffer is built: a width above maxPrintWidthPix or an empty
        // result both give 6147.
        if (param.width > maxPrintWidthPix()) {
            throw new JCPrinter.PrinterException(6147);
        }

        if (param.width <= 0 || param.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }

        int[] colors = new int[param.data.length];
        for (int i = 0; i < colors.length; i++) {
            int r = 255;
            int g = 255;
            int b = 255;
            // Only a stored byte of exactly 0 becomes black; every other value, including margin
            // 255 stored as -1, becomes white.
            if (param.data[i] == 0) {
                r = g = b = 0;
            }
            colors[i] = Color.rgb(r, g, b);
        }

        // colors has exactly width * height entries, the size createBitmap needs for these
        // dimensions.
        Bitmap generatePageData = Bitmap.createBitmap(colors, param.width, param.height, Bitmap.Config.ARGB_8888);

        return generatePageData;

    }

    @Override
    public Object generatePageData(int orientation, Bitmap bitmap, int pageWidth,
                                   int pageHeight, int align, int marginLeft, int marginTop,
                                   int marginRight, int marginBottom) {
        // A margin error is reported as 6144 through the callback and yields null rather than an
        // exception.
        if (CommonDraw.marginError(orientation, marginLeft, marginTop, marginRight,
                marginBottom, mm2Pix(pageWidth), mm2Pix(pageHeight))) {
            printCallback.onError(6144);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        //1. 绘制和旋转提前
        Bitmap printCacheBitmap = Bitmap.createBitmap(mm2Pix(pageWidth), mm2Pix(pageHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(printCacheBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            // Rotating through a Matrix sizes the new bitmap to the rotated bounds, so 90 or 270
            // degrees swaps width and height.
            printCacheBitmap = Bitmap.createBitmap(printCacheBitmap, 0, 0, printCacheBitmap.getWidth(), printCacheBitmap.getHeight(), matrix, true);
        }
        //2. trimming和padding
        printCacheBitmap = BitmapFileUtils.getTrimmingData(
                orientation,
                mm2Pix(pageWidth),
                mm2Pix(pageHeight),
                printCacheBitmap,
                mm2Pix(marginLeft),
                mm2Pix(marginTop),
                mm2Pix(marginRight),
                mm2Pix(marginBottom),
                BitmapFileUtils.MAX_LABEL_WIDTH_B11_B50,
                getPixelsPerMm(),
                BitmapFileUtils.CUTTING_POSITION_RIGHT);
        return printCacheBitmap;
    }

    @Override
    public int[] calcMargins(int angle, int gapWidth, int widthB, int heightB) {
        // Only index 1 comes from getTrimming; the other three slots are always 0.
        int gapLeftMm = BitmapFileUtils.getTrimming(angle, gapWidth, widthB, BitmapFileUtils.CUTTING_POSITION_RIGHT, maxPrintWidthPix());
        return new int[]{0, gapLeftMm, 0, 0};
    }

    public void handlePrintSuccess() {
        PrintLog.info("DetongPrintTask", "onPrintSuccess", "onPrintSuccess");
        // printDone tells cancelPrint a job finished, and printState 2 with needCommitData true
        // makes the woken printPage loop submit the next copy instead of waiting again.
        this.printDone = true;
        this.printState = 2;
        needCommitData = true;
        if (pageTask != null) {
            // Advancing moves the page task's counters, and progress is reported with the updated
            // page and copy indices and an empty extra map.
            pageTask.advance();
            if (this.printCallback != null) {
                PrintLog.info("DetongPrintTask", "onPrintSuccess", "detong print task onProgress " + pageTask.toString());
                this.printCallback.onProgress(pageTask.getPageIndex(), pageTask.getCopyIndex(), new HashMap());
            }
        }
        synchronized (this.lock) {
            PrintLog.info("DetongPrintTask", "onPrintSuccess", "notify");
            // Wakes the thread waiting in printPage.
            this.lock.notify();
        }
    }

    public int setPrintMode(int printMode) {
        int dtPrintMode;
        // Maps the caller's modes to LPAPI values: 3 to 0, 1 to 2, 2 to 3; any other input returns
        // -3 and leaves printMode unchanged.
        switch (printMode) {
            case 3:
                dtPrintMode = 0;
                break;
            case 1:
                dtPrintMode = 2;
                break;
            case 2:
                dtPrintMode = 3;
                break;
            default:
                dtPrintMode = -3;
        }
        if (dtPrintMode == -3) {
            return -3;
        }
        this.printMode = dtPrintMode;
        return 0;
    }

    public int setGapType(int gapType) {
        // Shifts the input down by one and clamps it to 0..14: 0 gives 0, 5 gives 4, 20 gives 14.
        // Once set it is never -100 again, so commitJob always sends it.
        this.gapType = Math.max(Math.min(gapType - 1, 14), 0);
        return 0;
    }

    public void setPixelsPerMm(int pixelPerMm) {
        this.pixelsPerMm = pixelPerMm;
    }

    public void handleError(Object result) {
        // The failed job must be submitted afresh, and taskState 4 both ends printPage's loop and
        // sends pausePrint down its short path.
        needCommitData = true;
        printState = 0;
        this.taskState = 4;
        // Without a callback the method returns here, so cancelled keeps its current value.
        if (this.printCallback == null) {
            return;
        }

        // result must not be null, since its text selects the error code below.
        String errorInfo = result.toString();

        PrintLog.info("DetongPrintTask", "handleException", "on errorInfo " + errorInfo);

        switch (errorInfo) {

            case "IsPrinting":
                reportError(2307);
                break;
            case "IsRotating":
                reportError(2305);
                break;
            case "VolTooLow":
                reportError(770);
                break;
            case "VolTooHigh":
                reportError(1026);
                break;
            case "TphNotFound":
                reportError(2562);
                break;
            case "TphTooHot":
                reportError(1794);
                break;
            case "TphTooCold":
                reportError(2818);
                break;
            case "TphOpened":
                reportError(3074);
                break;
            case "CoverOpened":
                reportError(256);
                break;
            case "No_Paper":
                reportError(514);
                break;
            case "No_Ribbon":
                reportError(3330);
                break;
            case "Unmatched_Ribbon":
                reportError(3584);
                break;
            case "Usedup_Ribbon":
            case "Usedup_Ribbon2":
                reportError(3842);
                break;
            case "Cancelled":
                PrintLog.debug(LpapiPrintTask.class.getSimpleName(), "handleException", "user cancel");
                // A cancel already flagged by this task is not reported a second time as an error.
                if (!cancelled) {
                    reportError(1280);
                }
                break;
            case "Timeout":
                reportError(5632);
                break;
            case "Other":
            default:
                reportError(65280);
                break;
        }
        // Marks the job cancelled, which stops the copy loop in commitJob.
        this.cancelled = true;
    }

    @Override
    public PagePrintTask getPagePrintTask() {
        return pageTask;
    }

    @Override
    public void resume(InputStream in, OutputStream out) {
        // Already running, so there is nothing to wake.
        if (this.taskState == 1) {
            return;
        }
        this.taskState = 1;
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    @Override
    public void pausePrint() {
        // After an error, pausing skips the wait on printState: it switches state, wakes any
        // waiter, marks the job for resubmission and reports the pause.
        if (this.taskState == 4) {
            this.taskState = 2;
            synchronized (this.lock) {
                this.lock.notify();
            }
            needCommitData = true;
            PrintCallback printCallback = this.printCallback;
            if (printCallback != null) {
                printCallback.onPause(true);
            }
            return;
        }

        int i = 0;
        // Waits up to 3000 x 10 ms, about 30 s, for a running job to leave state 1, the same span
        // as printPage's wait.
        while (printState == 1) {
            i++;
            if (i > 3000) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (Exception err) {

            }
        }
        // taskState 2 makes printPage break out of its loop at its next check.
        this.taskState = 2;
        PrintLog.debug("DetongPrintTask", "pausePrint", "pause  begin");
        synchronized (this.lock) {
            PrintLog.debug("DetongPrintTask", "pausePrint", "pause  true");
            PrintCallback printCallback = this.printCallback;
            if (printCallback != null) {
                printCallback.onPause(true);
            }
        }
        return;
    }

    public final Bundle buildJobParams(int printMode, int gapType) {
        Bundle params = new Bundle();
        // Only non-negative values are added; printMode goes under GAP_TYPE and gapType under
        // PRINT_DENSITY, so the default -100 omits the second key.
        if (printMode >= 0) {
            params.putInt("GAP_TYPE", printMode);
        }
        if (gapType >= 0) {
            params.putInt("PRINT_DENSITY", gapType);
        }
        return params;
    }

    public final Bundle buildGapParams(int printMode) {
        Bundle params = new Bundle();
        // Same as buildJobParams without the PRINT_DENSITY key.
        if (printMode >= 0) {
            params.putInt("GAP_TYPE", printMode);
        }
        return params;
    }

    public final void printPage() {
        // pageData must be a Bitmap, as both generatePageData overloads return.
        Bitmap bitmap = (Bitmap) pageTask.pageData;
        int widthMm = (int) UnitConversionUtil.pix2mm(bitmap.getWidth(), getPixelsPerMm());
        int heightMm = (int) UnitConversionUtil.pix2mm(bitmap.getHeight(), getPixelsPerMm());
        if (widthMm < 0 || heightMm < 0) {
            onJobError(1540);
            return;
        }
        // The bitmap is drawn once; each loop pass can recommit that same drawn job for the next
        // copy.
        lpapi.startJob(widthMm, heightMm, 0);
        lpapi.drawBitmap(bitmap, 0, 0, widthMm, heightMm);

        // 每次需要重新提交打印任务
        needCommitData = true;
        // Runs until cancelPrint clears pageTask, the page task reports it is finished, or
        // taskState leaves 1 through a pause or an error.
        while (pageTask != null && !pageTask.isFinished() && taskState == 1) {
            PrintLog.debug(LpapiPrintTask.class.getSimpleName(), "printPage", "begin");
            synchronized (lock) {
                // A pause set while this thread was between passes ends the loop.
                if (taskState == 2) {
                    lock.notify();
                    break;
                }
                printState = 1;
                if (needCommitData) {
                    lpapi.commitJobWithParam(buildJobParams(printMode,
                            gapType));
                }
                PrintLog.debug(LpapiPrintTask.class.getSimpleName(), "printPage", "wait for progress  needCommitNewData:" + needCommitData);
                try {
                    // Waits up to 30 s for handlePrintSuccess, handleError, cancelPrint or resume
                    // to notify.
                    lock.wait(30 * 1000); // 等待打印中
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Still 1 means no result arrived, so the next pass waits again without
                // resubmitting.
                if (printState == 1) {
                    needCommitData = false;
                }

            }
            PrintLog.debug(LpapiPrintTask.class.getSimpleName(), "printPage", "end");
        }
        PrintLog.debug(LpapiPrintTask.class.getSimpleName(), "printPage", "exit print loop");
    }


    public final void reportError(int errorCode) {
        // Errors are dropped when no callback is registered.
        if (printCallback != null) {
            printCallback.onError(errorCode);
        }
    }
}
