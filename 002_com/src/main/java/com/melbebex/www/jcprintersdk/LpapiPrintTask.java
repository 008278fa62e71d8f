/*
 * Drives label printing through an LPAPI instance, turning one page bitmap into an LPAPI job that
 * is committed again for each copy. startJob sets printedCount to 1, which arms the loop;
 * commitData then stores the page and calls printPage. printPage blocks its caller in a loop that
 * commits the job and waits on the shared lock. onPrintSuccess and handleException update
 * progressState, needCommitNewData and printedCount and wake that wait, while cancelJob and endJob
 * set printedCount to 0 so the loop exits. mm2Pix and generatePageData convert millimetre sizes to
 * dots using dotsPerMm.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.syrovia.lpapi.LPAPI;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.melbebex.www.jcprintersdk.util.UnitConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class LpapiPrintTask extends BasePrintTask2 {
    public final LPAPI lpapi;
    /**
     * The default -100 is negative, so buildPrintBundle leaves PRINT_DENSITY out until setDensity
     * stores a value in 0..14.
     */
    public int density = -100;

    /**
     * onPrintSuccess sets this and startJob clears it; markJobStarted polls it to learn whether
     * the page in progress completed after the cancel.
     */
    public boolean jobFinished;
    /**
     * Dots per millimetre used by every mm/pixel conversion here; it stays 8 unless setDotsPerMm
     * changes it.
     */
    public int dotsPerMm = 8;


    public LpapiPrintTask(LPAPI lpapi) {
        this.lpapi = lpapi;
    }


    @Override
    public void startJob(@NonNull PrintCallback printCallback) {
        // printPage only loops while printedCount is 1, so this reset must come before commitData.
        // Clearing jobStarted lets a later Cancelled error be reported.
        super.startJob(printCallback);
        jobFinished = false;
        printedCount = 1;
        jobStarted = false;
    }

    @Override
    public void startJob(@NonNull PrintCallback printCallback, InputStream inputStream, OutputStream outputStream) {
        // Unlike the other overload, this does not call super.startJob; it only stores the
        // callback and resets the same loop state.
        this.printCallback = printCallback;
        jobFinished = false;
        printedCount = 1;
        jobStarted = false;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // markJobStarted does all of the cancelling; the streams and the callback argument are not
        // used.
        return markJobStarted();
    }

    @Override
    public boolean markJobStarted() {
        super.markJobStarted();

        boolean success = true;
        // LPAPI is cancelled first. printedCount 0 and a null currentTask then make printPage's
        // loop condition fail at its next check.
        lpapi.cancel();
        printedCount = 0;
        currentTask = null;

        // Wait up to about one second for the running page to report completion.
        int count = 0;
        int MAX_COUNT = 100;
        while (count < MAX_COUNT) {
            if (jobFinished) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
            count++;
        }
        // The result is false when jobFinished was not set within the 100 polls of 10 ms.
        if (count >= MAX_COUNT) {
            success = false;
        }
        // This reset repeats the earlier one because handleException may have set printedCount to
        // 4 during the wait.
        printedCount = 0;
        synchronized (lock) {
            // notifyAll wakes printPage from its 30-second wait, so it sees the cleared state and
            // leaves the loop.
            lock.notifyAll();
        }
        PrintLog.logDebug(LpapiPrintTask.class.getSimpleName(), "cancelPrint", "end");
        return success;
    }

    @Override
    public boolean endJob(OutputStream madeinGS, InputStream mReadGS, PrintCallback callback) {
        lpapi.endJob();
        // A running printPage loop stops at its next condition check once printedCount is 0.
        printedCount = 0;
        return true;
    }

    /**
     * Holds the page and its copy counter. printPage runs until isFinished reports true, and
     * onPrintSuccess decrements the counter once for each printed copy.
     */
    public PageQuantity currentTask = null;
    /**
     * The value is 1 while printPage waits, 2 after onPrintSuccess and 0 after handleException.
     * printPage reads it after waking to tell a success from a timeout.
     */
    public int progressState = 0;
    /**
     * When true, the next loop pass calls commitJobWithParam again. printPage clears it after a
     * wake that brought no success, so the same copy is not submitted twice.
     */
    public boolean needCommitNewData = true;

    @Override
    public void commitData(PageQuantity data, String user, String deviceId) {
        currentTask = data;
        // This runs synchronously, so the caller is blocked until every copy finishes, the job is
        // cancelled or ended, or an error is handled.
        printPage();
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public int getPrintMultiple() {
        return dotsPerMm;
    }

    @Override
    public int getMaxWidth() {
        // Device width times dots per mm, e.g. 48 * 8 = 384.
        return lpapi.getPrinterInfo().deviceWidth * getPrintMultiple();
    }

    @Override
    public int mm2Pix(double mm) {
        double printMultiple = mm * getPrintMultiple();
        // Round up any fractional pixel.
        if (printMultiple - Math.floor(printMultiple) >= 1e-10) {
            // For example, 10.1 mm * 8 = 80.8 gives 81, while 10 mm gives exactly 80. A fraction
            // under 1e-10 counts as whole, so float noise adds no pixel.
            return (int) printMultiple + 1;
        }
        return (int) printMultiple;
    }

    @Override
    public Object generatePageData(int direction, Bitmap labelBitmap, float pageWidth, float pageHeight, int scaleMultiple, int borderTop, int borderLeft, int borderRight, int borderBottom) {
        // The margin check runs before the null check, so a bad margin reports 6144 even when
        // there is no bitmap.
        if (CommonDraw.marginError(direction, borderTop, borderLeft, borderRight, borderBottom, mm2Pix(pageWidth), mm2Pix(pageHeight))) {
            printCallback.onError(6144);
            return null;
        }

        Bitmap labelBitmapNew;
        if (labelBitmap == null) {
            return null;
        }
        // The canvas is sized to the page in dots and the label is drawn at its top-left corner.
        // Any part beyond the page is cut off, and any uncovered area stays transparent.
        labelBitmapNew = Bitmap.createBitmap(mm2Pix(pageWidth), mm2Pix(pageHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(labelBitmapNew);
        canvas.drawBitmap(labelBitmap, 0, 0, null);
        if (direction != 0) {
            Matrix matrix = new Matrix();
            // direction is used as the rotation in degrees; createBitmap with this matrix returns
            // a new bitmap sized to the rotated bounds.
            matrix.setRotate(direction);
            labelBitmapNew = Bitmap.createBitmap(labelBitmapNew, 0, 0, labelBitmapNew.getWidth(), labelBitmapNew.getHeight(), matrix, true);
        }
        // The borders are passed through mm2Pix here, so they are treated as millimetres, and
        // trimming cuts from the right within MAX_LABEL_WIDTH_B11_B50.
        return BitmapFileUtils.getTrimmingData(direction, mm2Pix(pageWidth), mm2Pix(pageHeight), labelBitmapNew, mm2Pix(borderTop), mm2Pix(borderLeft), mm2Pix(borderRight), mm2Pix(borderBottom), BitmapFileUtils.MAX_LABEL_WIDTH_B11_B50, getPrintMultiple(), BitmapFileUtils.CUTTING_POSITION_RIGHT);
    }

    @Override
    public int[] getMarginRect(int top, int left, int right, int bottom) {
        int width = BitmapFileUtils.getTrimming(top, left, right, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        // Only the second slot carries a value, the width from getTrimming; the other three are 0.
        return new int[]{0, width, 0, 0};
    }

    /**
     * Called when a page has been printed successfully.
     */
    public void onPrintSuccess() {
        PrintLog.logInfo("DetongPrintTask", "onPrintSuccess", "onPrintSuccess");
        // Setting jobFinished releases markJobStarted's polling. progressState 2 keeps printPage
        // from clearing needCommitNewData, so the next copy gets committed.
        jobFinished = true;
        progressState = 2;
        needCommitNewData = true;
        if (currentTask != null) {
            currentTask.decrement();
            if (printCallback != null) {
                PrintLog.logInfo("DetongPrintTask", "onPrintSuccess", "detong print task onProgress " + currentTask.toString());
                printCallback.onProgress(currentTask.getPageIndex(), currentTask.getDone(), new HashMap<>());
            }
        }
        synchronized (lock) {
            PrintLog.logInfo("DetongPrintTask", "onPrintSuccess", "notify");
            // This wakes the printPage thread waiting on lock before its 30-second timeout.
            lock.notify();
        }
    }


    /**
     * Maps the caller's gap type into dpi, which printPage sends as GAP_TYPE: 1 becomes 2, 2
     * becomes 3 and 3 becomes 0. Any other value returns -3 and leaves dpi unchanged.
     */
    public int setGapType(int type) {
        int targetGapType;
        switch (type) {
            case 1:
                targetGapType = 2;
                break;
            case 2:
                targetGapType = 3;
                break;
            case 3:
                targetGapType = 0;
                break;
            default:
                return -3;
        }

        dpi = targetGapType;
        return 0;

    }


    public int setDensity(int targetDensity) {
        // Shifts the value down by one and clamps it to 0..14; for example 3 gives 2, 0 gives 0
        // and 20 gives 14.
        density = Math.max(Math.min(targetDensity - 1, 14), 0);
        return 0;
    }

    public void setDotsPerMm(int dotsPerMm) {
        this.dotsPerMm = dotsPerMm;
    }

    public void handleException(Object errorInfo) {

        needCommitNewData = true;
        progressState = 0;
        // printedCount 4 makes printPage's loop condition fail, so any reported error ends the
        // print.
        printedCount = 4;
        if (printCallback == null) {
            // Without a callback the method returns before jobStarted is set, so the state is
            // reset but nothing is reported.
            return;
        }
        PrintLog.logInfo("DetongPrintTask", "handleException", "on errorInfo " + errorInfo.toString());
        switch (errorInfo.toString()) {

            case "IsPrinting":
                reportError(2307);
                break;
            case "IsRotating":
                reportError(2305);
                break;
            case "CoverOpened":
                reportError(256);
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
            case "TphOpened":
                reportError(3074);
                break;
            case "TphTooCold":
                reportError(2818);
                break;
            case "TphTooHot":
                reportError(1794);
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
                PrintLog.logDebug(LpapiPrintTask.class.getSimpleName(), "handleException", "user cancel");
                // A cancel is reported as 1280 only while jobStarted is false. Any error handled
                // earlier in this job has already set it true at the end of this method.
                if (!jobStarted) {
                    reportError(1280);

                }
                break;
            case "Timeout":
                reportError(5632);
                break;
            default:
                reportError(65280);
                break;
        }
        jobStarted = true;
    }

    @Override
    public PageQuantity getPagePrintTask() {
        return currentTask;
    }

    public final Bundle buildPrintBundle(int gapType, int printDensity) {
        Bundle builder = new Bundle();
        // Negative values are left out, so LPAPI gets no entry for a setting that was never set,
        // such as the default density of -100.
        if (gapType >= 0) {
            builder.putInt("GAP_TYPE", gapType);
        }
        if (printDensity >= 0) {
            builder.putInt("PRINT_DENSITY", printDensity);
        }
        return builder;
    }

    public final void printPage() {
        Bitmap bitmap = (Bitmap) currentTask.data;


        // The pixel size is converted back to millimetres with the current dots per mm and
        // truncated to whole millimetres for LPAPI.
        int labelPWidth = (int) UnitConversionUtil.pix2mm(bitmap.getWidth(), getPrintMultiple());
        int labelPHeight = (int) UnitConversionUtil.pix2mm(bitmap.getHeight(), getPrintMultiple());

        if (labelPWidth < 0 || labelPHeight < 0) {
            notifyError(1540);
            return;
        }


        // The job is started and drawn only once; the loop below only commits it again, once per
        // copy.
        lpapi.startJob(labelPWidth, labelPHeight, 0);
        lpapi.drawBitmap(bitmap, 0, 0, labelPWidth, labelPHeight);
        needCommitNewData = true;
        while (currentTask != null && !currentTask.isFinished() && printedCount == 1) {
            PrintLog.logDebug(LpapiPrintTask.class.getSimpleName(), "printPage", "begin");
            synchronized (lock) {
                // printedCount is rechecked under the lock because it can change between the loop
                // test and acquiring lock.
                if (printedCount == 2) {
                    lock.notify();
                    break;
                }

                progressState = 1;


                if (needCommitNewData) {
                    lpapi.commitJobWithParam(buildPrintBundle(dpi, density));
                }


                PrintLog.logDebug(LpapiPrintTask.class.getSimpleName(), "printPage", "wait for progress  needCommitNewData:" + needCommitNewData);
                try {
                    // Waits until onPrintSuccess or markJobStarted notifies, or until 30 seconds
                    // pass. wait releases lock, so those methods can enter it.
                    lock.wait(30_000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A value still at 1 means no success arrived, either through timeout or some
                // other wake. The next pass then waits again without resubmitting the copy.
                if (progressState == 1) {
                    needCommitNewData = false;
                }
            }
            PrintLog.logDebug(LpapiPrintTask.class.getSimpleName(), "printPage", "end");
        }

        PrintLog.logDebug(LpapiPrintTask.class.getSimpleName(), "printPage", "exit print loop");
    }

    public final void reportError(int errorCode) {
        if (printCallback != null) {
            printCallback.onError(errorCode);
        }
    }
}
