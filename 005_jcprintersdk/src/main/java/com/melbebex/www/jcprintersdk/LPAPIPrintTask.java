/*
 * Drives bitmap page printing through an LPAPI object and turns its results into SDK callback
 * events. commitData stores the page and runs printPage on the caller's thread. printPage sizes an
 * LPAPI job from the bitmap and draws it, then loops: it commits the job under stateLock and waits
 * up to 30 seconds to be woken. Other threads run onPrintSuccess, handleException, pausePrint,
 * resume and cancel, and these steer that loop through the shared state, printStage,
 * needCommitNewData and pageTask fields. startJob must run first so that state is 1, and the gap,
 * density and dots-per-mm setters only affect pages committed after them.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.syrovia.lpapi.LPAPI;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * LPAPI下的打印任务封装
 */
public class LPAPIPrintTask extends AbstractPrintTask2 {

    /**
     * Holds the value sent as PRINT_DENSITY; the -100 default is negative, so createPrintParams
     * leaves the key out until setPrintDensity stores a value in 0..14.
     */
    public int density = -100; // -100表示未设置
    /**
     * Set by onPrintSuccess and cleared by startJob; cancel polls it to decide its return value.
     */
    public boolean printSucceeded;
    /**
     * Dots per millimetre used by printPage, mm2Pix and getMaxWidth, so changing it rescales all
     * three.
     */
    public int dotsPerMm = 8;
    public LPAPI lpapi;
    /**
     * Page being printed; cancel sets it to null, which ends the printPage loop at its next check.
     */
    public PagePrintTask pageTask = null;
    public int printStage = 0; // 0：空闲 1：等待打印进度 2：打印成功
    /**
     * When false, the next loop pass waits again without committing; onPrintSuccess,
     * handleException, pausePrint and printPage itself set it back to true.
     */
    public boolean needCommitNewData = true;

    public LPAPIPrintTask(LPAPI lpapi) {
        super();
        this.lpapi = lpapi;
    }

    @Override
    public void startJob(@NonNull GlobalCallback callback, InputStream inputStream, OutputStream outputStream) {
        // The streams are not used; the job only records the callback and clears flags left by an
        // earlier job, and state 1 is the value the printPage loop needs to keep running.
        this.callback = callback;
        this.printSucceeded = false;
        this.state = 1;
        this.cancelled = false;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream) {
        return this.cancel();
    }

    @Override
    public boolean cancel() {
        // Stops the LPAPI job first, then drops pageTask so that printPage stops looping.
        super.cancel();
        this.lpapi.cancel();
        this.state = 0;
        this.pageTask = null;
        boolean ret = false;
        // Polls every 10 ms for at most 100 rounds, about one second, so the result is true only
        // if onPrintSuccess has flagged success since startJob by the end of that window.
        for (int i = 0; i < 100; i++) {
            // 等待成功或失败，加一个退出保护
            if (this.printSucceeded) {
                ret = this.printSucceeded;
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        this.state = 0;
        // notifyAll wakes every thread waiting on stateLock, including printPage, which then sees
        // state 0 and a null pageTask and leaves its loop.
        synchronized (this.stateLock) {
            this.stateLock.notifyAll();
        }
        PrintLog.logDebug(LPAPIPrintTask.class.getSimpleName(), "cancelPrint", "end");
        // Set last, so a later "Cancelled" error passed to handleException does not report code
        // 1280 again.
        this.cancelled = true;
        return ret;
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream) {
        this.lpapi.endJob();
        this.state = 0;
        return true;
    }

    @Override
    public void commitData(PagePrintTask pagePrintTask, String extraInfo, String config) {
        this.pageTask = pagePrintTask;
        // Runs on the caller's thread and returns only when the print loop exits.
        printPage();
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    public int getDotsPerMm() {
        return this.dotsPerMm;
    }

    @Override
    public int getMaxWidth() {
        // Printer width from LPAPI times dots per mm, e.g. 48 * 8 = 384.
        return this.lpapi.getPrinterInfo().deviceWidth * this.dotsPerMm;
    }

    @Override
    public int mm2Pix(double mm) {
        double pix = mm * this.getDotsPerMm();
        // Rounds up any fractional part of at least 1e-10, so tiny floating errors add no dot:
        // 1.25 mm * 8 = 10.0 stays 10, while 1.3 mm * 8 = 10.4 becomes 11.
        if (pix - Math.floor(pix) >= 1e-10) {
            pix = (int) pix + 1;
        }
        return (int) pix;
    }

    @Override
    public int[] getTrimmingMargins(int bitmapWidth, int bitmapHeight,
                                    int labelWidth, int labelHeight) {
        // Only the second array entry is filled, from BitmapFileUtils.getTrimming with the right
        // cutting position and getMaxWidth as the bound; labelHeight is not used.
        int pps = BitmapFileUtils.getTrimming(bitmapWidth, bitmapHeight, labelWidth,
                BitmapFileUtils.CUTTING_POSITION_RIGHT, this.getMaxWidth());
        return new int[]{0, pps, 0, 0};
    }

    public void onPrintSuccess() {
        PrintLog.logInfo("DetongPrintTask", "onPrintSuccess", "onPrintSuccess");
        this.printSucceeded = true;
        this.printStage = 2;
        needCommitNewData = true;
        // Without a page, for example after cancel, no progress is sent, but the waiting thread is
        // still woken below.
        if (this.pageTask != null) {
            this.pageTask.onPagePrinted();
            if (callback != null) {
                PrintLog.logInfo("DetongPrintTask", "onPrintSuccess", "detong print task onProgress " + pageTask.toString());
                OnPrintProgress progress = new OnPrintProgress();
                progress.pageIndex = pageTask.getPageIndex();
                progress.quantityIndex = pageTask.getQuantityIndex();
                callback.sdkCallback(progress);
            }
        }

        // 通知等待的线程，可以继续提交后续标签
        synchronized (this.stateLock) {
            PrintLog.logInfo("DetongPrintTask", "onPrintSuccess", "notify");
            // printPage holds stateLock while committing and releases it only inside wait, so this
            // notify cannot be lost by arriving before that wait begins.
            this.stateLock.notify();
        }
    }

    /**
     * Stores the mapped value in totalQuantityOfPrints, which createPrintParams sends as GAP_TYPE:
     * 1 gives 2, 2 gives 3, 3 gives 0; any other input returns -3 and keeps the old value.
     */
    public int setGapType(int gapType) {
        switch (gapType) {
            case 1:
                this.totalQuantityOfPrints = 2;
                break;
            case 2:
                this.totalQuantityOfPrints = 3;
                break;
            case 3:
                this.totalQuantityOfPrints = 0;
                break;
            default:
                return -3;
        }

        return 0;
    }

    public int setPrintDensity(int density) {
        // Shifts the input down by one and clamps it to 0..14: 3 becomes 2, 0 or a negative
        // becomes 0, 20 becomes 14.
        this.density = Math.max(Math.min(density - 1, 14), 0);
        return 0;
    }

    public void setDotsPerMm(int dpmm) {
        this.dotsPerMm = dpmm;
    }

    /**
     * The error's string form picks the SDK error code. State 4 lets pausePrint take its short
     * path and makes the print loop stop at its next check.
     */
    public void handleException(Object error) {
        this.needCommitNewData = true;
        this.printStage = 0;
        this.state = 4;
        // Without a callback, state and printStage are still reset, but cancelled is left
        // unchanged.
        if (this.callback == null) {
            return;
        }
        String errorInfo = error.toString();
        PrintLog.logInfo("DetongPrintTask", "handleException", "on errorInfo " + errorInfo);
        switch (errorInfo) {
            case "IsPrinting":
                this.reportError3(2307);
                break;
            case "IsRotating":
                this.reportError3(2305);
                break;
            case "VolTooLow":
                this.reportError3(770);
                break;
            case "VolTooHigh":
                this.reportError3(1026);
                break;
            case "TphNotFound":
                this.reportError3(2562);
                break;
            case "TphTooHot":
                this.reportError3(1794);
                break;
            case "TphTooCold":
                this.reportError3(2818);
                break;
            case "TphOpened":
                this.reportError3(3074);
                break;
            case "CoverOpened":
                this.reportError3(256);
                break;
            case "No_Paper":
                this.reportError3(514);
                break;
            case "No_Ribbon":
                this.reportError3(3330);
                break;
            case "Unmatched_Ribbon":
                this.reportError3(3584);
                break;
            case "Usedup_Ribbon":
            case "Usedup_Ribbon2":
                this.reportError3(3842);
                break;
            case "Cancelled":
                PrintLog.logDebug(LPAPIPrintTask.class.getSimpleName(), "handleException", "user cancel");
                // A cancel already started through cancel() is not reported again as an error.
                if (!this.cancelled) {
                    this.reportError3(1280);
                }
                this.cancelled = true;
                break;
            case "Timeout":
                this.reportError3(5632);
                break;
            case "Other":
            // Unlisted strings, like "Other", fall to code 65280.
            default:
                this.reportError3(65280);
                break;
        }
        // Every error that reaches the switch also marks the task cancelled.
        this.cancelled = true;
    }

    @Override
    public PagePrintTask getPagePrintTask() {
        return this.pageTask;
    }

    @Override
    public void resume(InputStream inputStream, OutputStream outputStream) {
        // When already printing, only the resume event is sent and no thread is woken.
        if (this.state == 1) {
            if (this.callback != null) {
                OnPrintResume resume = new OnPrintResume(true);
                this.callback.sdkCallback(resume);
            }
            return;
        }
        this.state = 1;
        if (this.callback != null) {
            OnPrintResume resume = new OnPrintResume(true);
            this.callback.sdkCallback(resume);
        }
        PrintLog.logDebug("DetongPrintTask", "resume", "resume  true");

        synchronized (this.stateLock) {
            PrintLog.logDebug("DetongPrintTask", "resume", "resume  notify");
            this.stateLock.notify();
        }
    }

    @Override
    public void pausePrint() {
        // In the error state there is no print result to wait for, so pausing switches state at
        // once, wakes a waiter and asks for a fresh commit.
        if (this.state == 4) {
            this.state = 2;

            synchronized (this.stateLock) {
                this.stateLock.notify();
            }

            needCommitNewData = true;

            if (this.callback != null) {
                OnPrintPause pause = new OnPrintPause(true);
                this.callback.sdkCallback(pause);
            }

            return;
        }

        int n = 0;
        // Waits in 10 ms steps while a page awaits its result, at most 3000 steps or about 30
        // seconds, then pauses whether or not the result came.
        while (this.printStage == 1 && ++n <= 3000) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }

        // The printPage loop sees state 2 at its next check and exits.
        this.state = 2;

        PrintLog.logDebug("DetongPrintTask", "pausePrint", "pause  begin");

        //stateLock保护
        synchronized (this.stateLock) {
            PrintLog.logDebug("DetongPrintTask", "pausePrint", "pause  true");
            if (this.callback != null) {
                OnPrintPause pause = new OnPrintPause(true);
                this.callback.sdkCallback(pause);
            }
        }
    }

    public final Bundle createPrintParams(int totalQuantity, int density) {
        Bundle settings = new Bundle();

        // Negative values mean unset and leave their keys out of the bundle; 0 is still sent.
        if (totalQuantity >= 0) {
            settings.putInt("GAP_TYPE", totalQuantity);
        }

        if (density >= 0) {
            settings.putInt("PRINT_DENSITY", density);
        }

        return settings;
    }

    public final void printPage() {
        Bitmap bitmap = (Bitmap) this.pageTask.content;
        // Bitmap sizes in dots go through ratio with dots per mm and are truncated to int before
        // becoming the job size.
        int width = (int) AbstractPrintTask2.ratio(bitmap.getWidth(), this.getDotsPerMm());
        int height = (int) AbstractPrintTask2.ratio(bitmap.getHeight(), this.getDotsPerMm());
        // A negative size reports error 1540 and returns before any LPAPI job starts.
        if (width < 0 || height < 0) {
            this.reportError(1540);
            return;
        }

        this.lpapi.startJob((double) width, (double) height, 0);
        this.lpapi.drawBitmap(bitmap, 0.0, 0.0, (double) width, (double) height);
        needCommitNewData = true;
        // Repeats until the page is finished, cleared by cancel, or state leaves 1 through pause,
        // error, cancel or endJob.
        while (pageTask != null) {
            if (pageTask.isFinished() || this.state != 1) {
                break;
            }

            PrintLog.logDebug(LPAPIPrintTask.class.getSimpleName(), "printPage", "begin");
            synchronized (this.stateLock) {
                // A pause seen here wakes one waiter and ends the loop without committing.
                if (this.state == 2) {
                    this.stateLock.notify();
                    break;
                }

                this.printStage = 1;
                if (needCommitNewData) {
                    this.lpapi.commitJobWithParam(this.createPrintParams(this.totalQuantityOfPrints,
                            this.density));
                }

                PrintLog.logDebug(LPAPIPrintTask.class.getSimpleName(), "printPage", "wait for progress  needCommitNewData:" + needCommitNewData);
                try {
                    // 等待打印成功、出错、暂停或取消时被唤醒，最多等待30秒
                    this.stateLock.wait(30000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (this.printStage == 1) {
                    // 未收到打印结果回调，不再重复提交数据
                    needCommitNewData = false;
                }
            }

            PrintLog.logDebug(LPAPIPrintTask.class.getSimpleName(), "printPage", "end");
        }

        PrintLog.logDebug(LPAPIPrintTask.class.getSimpleName(), "printPage", "exit print loop");
    }

    /**
     * With no callback the error is dropped.
     */
    public final void reportError3(int error) {
        if (this.callback != null) {
            OnPrintError printError = new OnPrintError();
            printError.errorCode = error;
            this.callback.sdkCallback(printError);
        }
    }
}
