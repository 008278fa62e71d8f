/*
 * Adapts the page pipeline to a zpBluetoothPrinter that takes bitmaps directly. startJob records
 * the callback and sets printedCount to 1. generatePageData renders, rotates and trims the page,
 * and commitData stores it and prints it at once through printPage, which draws, waits and posts
 * progress until the quantity is finished. cancelJob sets printedCount to 0, which makes a running
 * printPage return, and clears the stored page. The inherited dpi field holds the paper code from
 * setLabelType and is passed to every draw.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import talsaLin.talsaLin.zpBluetoothPrinter;

public class ZpPrintTask extends BasePrintTask2 {
    public final zpBluetoothPrinter printer;
    public PageQuantity pageQuantity;

    public ZpPrintTask(@NonNull zpBluetoothPrinter printer) {
        this.printer = printer;
    }

    @Override
    public int mm2Pix(double mm) {
        // 8 dots per mm (203 dpi), rounded up
        mm = mm * 8.0;
        // E.g. 10.2 mm gives 81.6, rounded up to 82, while 10 mm gives exactly 80 and stays 80.
        return mm - Math.floor(mm) < 1e-10 ? (int) mm : (int) (mm) + 1;
    }

    @Override
    public void startJob(@NonNull PrintCallback printCallback, InputStream is, OutputStream os) {
        super.printCallback = printCallback;
        // printPage draws only while printedCount is 1, and cancelJob sets it to 0 to stop the
        // loop.
        super.printedCount = 1;
    }

    @Override
    public boolean endJob(OutputStream os, InputStream is, PrintCallback printCallback) {
        // Nothing is sent to end the job.
        return true;
    }

    @Override
    public Object generatePageData(int direction, Bitmap bitmap, float pageWidth, float pageHeight, int number, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        if (bitmap == null) {
            return null;
        }

        // The page is drawn at the top left of a blank ARGB canvas of label size in dots, e.g. 50
        // × 30 mm gives 400 × 240, so a smaller bitmap leaves transparent space and a larger one
        // is cut off.
        int[] physicalSize = new int[]{mm2Pix(pageWidth), mm2Pix(pageHeight)};
        Bitmap realBt = Bitmap.createBitmap(mm2Pix(pageWidth), mm2Pix(pageHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(realBt);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Matrix matrix;
        // A nonzero direction rotates the rendered page by that many degrees, e.g. 90 swaps width
        // and height; 0 skips the copy.
        if (direction != 0) {
            matrix = new Matrix();
            matrix.setRotate(direction);//旋转
            realBt = Bitmap.createBitmap(realBt, 0,
                    0, realBt.getWidth(), realBt.getHeight(), matrix, true);
        }
        int maxWidth = BitmapFileUtils.MAX_LABEL_WIDTH_B11_B50;
        int labelType = BitmapFileUtils.CUTTING_POSITION_RIGHT;
        // Margins arrive in millimetres and are converted to dots here, while the label sizes
        // passed are those from before the rotation.
        return BitmapFileUtils.getTrimmingData(direction, physicalSize[0], physicalSize[1],
                realBt, mm2Pix(marginLeft), mm2Pix(marginTop),
                mm2Pix(marginRight), mm2Pix(marginBottom), maxWidth, getPrintMultiple(), labelType);
    }

    @Override
    public void commitData(PageQuantity data, String id, String type) {
        // Printing runs on the calling thread, so commitData returns only after the quantity is
        // finished or the job is cancelled.
        pageQuantity = data;
        printPage();
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public PageQuantity getPagePrintTask() {
        return pageQuantity;
    }

    // Maps the requested label type to the printer's paper code
    public int setLabelType(int type) {
        // Any other type also sets dpi to -3, so a later draw receives -3.
        switch (type) {
            case 1:
                dpi = 0x01;
                break;
            case 2:
                dpi = 0x05;
                break;
            case 3:
                dpi = 0x00;
                break;
            case 4:
                dpi = 0x04;
                break;
            default:
                dpi = -3;
                return -3;
        }

        return 0;
    }

    @Override
    public boolean cancelJob(OutputStream os, InputStream is, PrintCallback printCallback) {
        // The reset holds the same lock that printPage holds while drawing, so a cancel waits for
        // the current draw, and the loop sees printedCount 0 on its next pass and returns.
        synchronized (lock) {
            printedCount = 0;
            super.markJobStarted();
        }
        pageQuantity = null;
        return true;
    }

    @Override
    public int[] getMarginRect(int direction, int bitmapWidth, int bitmapHeight, int number) {
        // The first margin is 40 as returned, without conversion, when the paper code is 0x05
        // (type 2), and 0 otherwise; the tail is the right-hand trim against the 592-dot maximum.
        int labelType = BitmapFileUtils.CUTTING_POSITION_RIGHT;
        int tailLength = BitmapFileUtils.getTrimming(direction, bitmapWidth, bitmapHeight, labelType, getMaxWidth());
        return new int[]{(int) getLabelWidth(dpi), 0, 0, tailLength};
    }

    public double getLabelWidth(int dpi) {
        if (dpi == 0x05) {
            return 40;
        }
        return 0;
    }

    @Override
    public int getMaxWidth() {
        // 74 × 8 gives 592 dots.
        return 74 * getPrintMultiple();
    }

    @Override
    public int getPrintMultiple() {
        return 8;
    }

    public final void printPage() {
        // pageQuantity must be set and its data must be a Bitmap, because both are used before the
        // loop checks for null.
        PageQuantity quantity = pageQuantity;
        Bitmap bitmap = (Bitmap) quantity.data;
        while (pageQuantity != null && !quantity.isFinished()) {
            // Only printedCount 1 continues, so a cancel ends the loop before the next draw.
            if (printedCount != 1) {
                return;
            }
            PrintLog.logDebug(ZpPrintTask.class.getSimpleName(), "printPage", "drawBitmap begin");
            synchronized (lock) {
                PrintLog.logDebug(ZpPrintTask.class.getSimpleName(), "printPage", "bitmap width:" + bitmap.getWidth() + " ,height: " + bitmap.getHeight() + "labelType:" + dpi);
                printer.drawBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, dpi);
                // After each draw the task sleeps for progress × 32 ms, e.g. 50 gives 1600 ms,
                // then waits up to 10 ms on the lock, which a notify can cut short.
                SystemClock.sleep((int) quantity.progress * 4 * 8);
                try {
                    lock.wait(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see the interrupt.
                    Thread.currentThread().interrupt();
                }
            }

            PrintLog.logDebug(ZpPrintTask.class.getSimpleName(), "printPage", "drawBitmap end");
            quantity.decrement();
            PageQuantity progress = quantity;
            // onProgress runs on the handler's thread and reads the same quantity object, so it
            // may already see later decrements.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    printCallback.onProgress(progress.getPageIndex(),
                            progress.getDone(),
                            new HashMap<String, Object>());
                }
            });
        }
    }
}
