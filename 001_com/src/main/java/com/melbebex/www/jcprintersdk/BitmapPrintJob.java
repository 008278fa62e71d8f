/*
 * Prints label images on a zpBluetoothPrinter by drawing a Bitmap once per page, and builds those
 * bitmaps at 8 dots per mm, limited to a 592-dot width. startJob sets jobState to 1 and stores the
 * callback. commitData then stores a PagePrintTask, and printPendingPages draws its bitmap page
 * after page on the calling thread while that state holds, posting progress through handler.
 * cancelJob resets jobState and clears printTask under the shared lock. commitJob takes a separate
 * path: it renders a stored job to one bitmap and draws it up to pageCount times. The two
 * generatePageData overloads build page images from raw RGBA bytes or from a Bitmap, sizing them
 * with computeTrimming and mm2Pix.
 */
package com.melbebex.www.jcprintersdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.printer.BasePrinterTask;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printer.PrintTaskBase;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.jingchen.jcimagesdk.ImageParam;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import talsaLin.talsaLin.zpBluetoothPrinter;

public class BitmapPrintJob extends PrintTaskBase {

    /**
     * Device that receives every drawBitmap call.
     */
    public final zpBluetoothPrinter printer;

    /**
     * Set by commitData, read by printPendingPages and getPagePrintTask, and set to null by
     * cancelJob.
     */
    public PagePrintTask printTask;

    public BitmapPrintJob(@NonNull zpBluetoothPrinter pPrinter, @NonNull Context context) {
        printer = pPrinter;
    }

    @Override
    public int getDotsPerMm() {
        // Fixed resolution used by mm2Pix and getMaxWidth; 8 dots per mm gives 8 * 74 = 592 dots
        // of maximum width.
        return 8;
    }

    @Override
    public void startJob(@NonNull PrintCallback callback, InputStream pIn, OutputStream pOut) {
        printCallback = callback;
        // printPendingPages keeps looping only while jobState is 1, so this must run before
        // commitData.
        jobState = 1;
    }

    @Override
    public void commitJob(@NonNull String pJobId, @NonNull String jobIndex,
                          @NonNull String imageFormat,
                          @NonNull OutputStream pOut,
                          @NonNull InputStream pIn) {
        // Error 1540 covers both an invalid job id or index here and an unreadable page count
        // below; a null bitmap reports 1538.
        if (!isJobValid(pJobId, jobIndex)) {
            postError(1540);
            return;
        }

        JSONObject jobJson = parseJob(pJobId, jobIndex);
        if (jobJson == null) {
            return;
        }

        // 转化成位图
        Bitmap image = BitmapFileUtils.genBitmap(pJobId, jobJson.toString());
        if (image == null) {
            printCallback.onError(1538);
            return;
        }

        int pageCount;
        try {
            pageCount = parsePrintCount(jobIndex);
        } catch (JSONException pE) {
            printCallback.onError(1540);
            return;
        }
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            if (running) {
                break;
            }
            final Bitmap img = image;
            final int page = pageIndex;
            synchronized (lock) {
                printer.drawBitmap(img, 0, 0, img.getWidth(), img.getHeight(), 0, printDirection);
                onPagePrinted(page);
                try {
                    // Waits at most 4 ms per bitmap row, for example 960 ms for a 240-row image.
                    // The wait also releases lock so cancelJob can run between pages.
                    lock.wait(img.getHeight() * 4);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before moving on to the next page.
                    Thread.currentThread().interrupt();
                    continue;
                }
            }
        }
        onJobFinished();
    }

    @Override
    public boolean endJob(OutputStream pOut, InputStream pIn, PrintCallback callback) {
        return true;
    }

    @Override
    public int mm2Pix(double mm) {
        // Rounds up any fractional part above 1e-10, so 0.3 mm gives 2.4 and then 3 dots, while 5
        // mm gives exactly 40. The tolerance keeps floating-point noise from adding a dot to an
        // exact value.
        double dots = mm * 8.0;
        if ((dots - Math.floor(dots)) >= 0.0000000001) {
            return (int) dots + 1;
        } else {
            return (int) dots;
        }
    }

    @Override
    public Bitmap getPreview() {
        return null;
    }

    @Override
    public Object generatePageData(int rotate, byte[] imageData, int labelWidth, int labelHeight, int offsetLeft, int offsetTop, int offsetRight, int offsetBottom, int copies) {
        // The data must hold 4 bytes per pixel, laid out row by row with labelWidth pixels per
        // row; anything shorter fails with 6656.
        if (imageData.length < labelWidth * 4 * labelHeight) {
            throw new JCPrinter.PrinterException(6656);
        }
        // 获得裁剪距顶部、距左边的距离，以及页面的宽度和高度
        int realImageWidth;
        int realImageHeight;
        // computeTrimming returns {paper offset at the top, 0, 0, trim at the right}. Rows before
        // the offset and columns past labelWidth minus the trim are left out of the output.
        int[] cutPaperOffsets = computeTrimming(rotate, 0, labelWidth, labelHeight);
        realImageWidth = labelWidth - cutPaperOffsets[3];
        realImageHeight = labelHeight - cutPaperOffsets[2];
        PrintLog.debug(BasePrinterTask.class.getSimpleName(), "generatePageData",
                "data ： " + new String(imageData));
        // Holds one byte per kept pixel. Its size equals param.width times param.height below, so
        // the loop fills it exactly.
        ByteBuffer bb = ByteBuffer.allocate((realImageWidth - cutPaperOffsets[1]) * (realImageHeight - cutPaperOffsets[0]));
        // 防止超出边界
        if (mm2Pix(offsetTop) + mm2Pix(offsetBottom) > labelWidth
                || mm2Pix(offsetLeft) + mm2Pix(offsetRight) > labelHeight) {
            throw new JCPrinter.PrinterException(5376);
        }

        if (offsetLeft < 0 || offsetTop < 0 || offsetRight < 0 || offsetBottom < 0) {
            throw new JCPrinter.PrinterException(5376);
        }
        // 生成黑白图像
        for (int y = 0; y < labelHeight; y++) {
            for (int x = 0; x < labelWidth; x++) {
                if (x < cutPaperOffsets[1]
                        || x >= realImageWidth
                        || y < cutPaperOffsets[0]
                        || y >= realImageHeight) {
                    continue;
                }

                // A pixel that lies outside the inner area left by the margins is marked and later
                // written as 0xff.
                boolean middle = false;
                if (!(cutPaperOffsets[1] + mm2Pix(offsetTop) <= x)
                        || !(x <= realImageWidth - mm2Pix(offsetBottom))
                        || !(cutPaperOffsets[0] + mm2Pix(offsetLeft) <= y)
                        || !(y <= realImageHeight - mm2Pix(offsetRight))) {
                    middle = true;
                }
                // Starts at -1 (0xff), which the conversion below turns into white.
                byte b = -1;
                // For labelWidth 100, pixel x=3, y=2 starts at (2*100+3)*4 = 812, and the kept
                // value is byte 813, the second of its four bytes.
                int idx = (y * labelWidth + x) * 4;
                try {
                    b = imageData[idx + 1];
                } catch (Exception ignored) {
                }
                byte r = imageData[idx];
                // 超出范围填充0xff
                if (middle) {
                    bb.put((byte) 0xff);
                } else {
                    bb.put(b);
                }
            }
        }
        ImageParam param = new ImageParam();
        param.width = labelWidth - cutPaperOffsets[1] - cutPaperOffsets[3];
        param.height = labelHeight - cutPaperOffsets[0] - cutPaperOffsets[2];
        param.data = bb.array();
        PrintLog.debug(BasePrinterTask.class.getSimpleName(), "generatePageData", "pageHeight is " + param.height);
        // A width over 592 dots, or a width or height of zero or less, fails with 6147.
        if (param.width > getMaxWidth()) {
            throw new JCPrinter.PrinterException(6147);
        } else if (param.width <= 0 || param.height <= 0) {
            throw new JCPrinter.PrinterException(6147);
        }
        // 裁剪后的bitmap
        byte[] data = param.data;
        int[] bitmapData = new int[data.length];
        for (int j = 0; j < data.length; j++) {
            int r = 0xff, g = 0xff, b = 0xff;
            // Only a byte of exactly 0 becomes black; every other value, including the 0xff margin
            // fill, becomes white.
            if (data[j] == 0) {
                r = g = b = 0;
            }
            bitmapData[j] = Color.rgb(r, g, b);
        }
        return Bitmap.createBitmap(bitmapData, param.width, param.height,
                Bitmap.Config.ARGB_8888);
    }

    /**
     * Here labelWidth, labelHeight and the offsets are in mm and are turned into dots with mm2Pix;
     * a null image gives null.
     */
    @Override
    public Object generatePageData(int rotate, Bitmap image, int labelWidth, int labelHeight,
                                   int offsetLeft, int offsetTop, int offsetRight, int offsetBottom,
                                   int copies) {
        if (image == null) {
            return null;
        }
        Bitmap pageBitmap = Bitmap.createBitmap(mm2Pix(labelWidth),
                mm2Pix(labelHeight),
                Bitmap.Config.ARGB_8888);
        // 新建一张带宽度高度的纸张
        Canvas canvas = new Canvas(pageBitmap);
        // 绘制图像
        canvas.drawBitmap(image, 0, 0, null);
        // 旋转角度
        if (rotate != 0) {
            Matrix m = new Matrix();
            m.setRotate(rotate);
            // 设置旋转
            pageBitmap = Bitmap.createBitmap(pageBitmap, 0, 0,
                    pageBitmap.getWidth(), pageBitmap.getHeight(), m, true);
        }
        // 根据裁剪类型来调整图片展示距离
        return BitmapFileUtils.getTrimmingData(rotate, mm2Pix(labelWidth),
                mm2Pix(labelHeight), pageBitmap, mm2Pix(offsetTop),
                mm2Pix(offsetRight),
                mm2Pix(offsetBottom), mm2Pix(offsetLeft),
                BitmapFileUtils.MAX_LABEL_WIDTH_B11_B50, getDotsPerMm(),
                BitmapFileUtils.CUTTING_POSITION_RIGHT);
    }


    @Override
    public void commitData(PagePrintTask task, String imageFormat, String rotate) {
        printTask = task;
        // Prints every remaining page synchronously before returning, unless cancelJob changes
        // jobState meanwhile.
        printPendingPages();
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public PagePrintTask getPagePrintTask() {
        return this.printTask;
    }

    /**
     * 设置打印方向
     *
     * @param direction 方向：1~4
     * @return 0 成功，-3 参数无效
     */
    public int setDirection(int direction) {
        // Input 1 maps to 1, 2 to 5, 3 to 0 and 4 to 4. Any other value stores -3 in
        // printDirection as well as returning it.
        switch (direction) {
            case 1:
                printDirection = 1;
                break;
            case 2:
                printDirection = 5;
                break;
            case 3:
                printDirection = 0;
                break;
            case 4:
                printDirection = 4;
                break;
            default:
                printDirection = -3;
                return -3;
        }
        return 0;
    }

    @Override
    public boolean cancelJob(OutputStream pOut, InputStream pIn, PrintCallback callback) {
        // Holding lock makes this wait until any drawBitmap in progress finishes.
        // printPendingPages then sees jobState 0 and leaves its loop.
        synchronized (lock) {
            jobState = 0;
            super.cancelPrint();
        }
        printTask = null;
        return true;
    }

    public int getMaxWidth() {
        return getDotsPerMm() * 74;
    }

    @Override
    public int[] computeTrimming(int pDirection, int pCopies, int pWidth, int pHeight) {
        // 加上裁剪数值
        int top = BitmapFileUtils.getTrimming(pDirection, pCopies, pWidth,
                BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        // 加上补纸数值
        int real = (int) getPaperOffset(pHeight);
        // The paper offset goes first, as the top cut, and the trim goes last, as the right cut.
        return new int[]{real, 0, 0, top};
    }

    public double getPaperOffset(int pWidth) {
        double res = 0;
        // Only the value 5 adds 40 dots, which is 5 mm at 8 dots per mm; every other value adds
        // nothing. computeTrimming passes the label height here.
        if (pWidth == 5) {
            res = 40;
        }
        return res;
    }

    public final void printPendingPages() {
        // printTask must be non-null on entry; the same bitmap is drawn for every page and copy.
        Bitmap img = (Bitmap) printTask.data;
        while (printTask != null && !printTask.isFinished() && jobState == 1) {
            // The task is copied into a local because cancelJob may null printTask at any point,
            // including before the posted Runnable runs.
            final PagePrintTask task = printTask;
            if (task == null) {
                break;
            }
            PrintLog.debug(BitmapPrintJob.class.getSimpleName(), "printPage", "drawBitmap begin");
            synchronized (lock) {
                PrintLog.debug(BitmapPrintJob.class.getSimpleName(), "printPage",
                        "bitmap width:" + img.getWidth() + " ,height: " + img.getHeight());
                printer.drawBitmap(img, 0, 0, img.getWidth(), img.getHeight(),
                        0, printDirection);
                // Pauses 32 ms per unit of the task's delayFactor, for example 96 ms for a factor
                // of 3.
                SystemClock.sleep(task.delayFactor * 32);
                try {
                    // The short wait releases lock between pages so cancelJob can take it.
                    lock.wait(10);
                } catch (InterruptedException e) {
                    // 恢复中断状态
                    Thread.currentThread().interrupt();
                }
            }
            PrintLog.debug(BitmapPrintJob.class.getSimpleName(), "printPage", "drawBitmap end");

            task.nextPage();
            // Progress is reported through handler with an empty map, after the page has been
            // advanced.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    printCallback.onProgress(task.getCurrentPage(), task.getCurrentCopy(), new HashMap<>());
                }
            });
        }
    }
}
