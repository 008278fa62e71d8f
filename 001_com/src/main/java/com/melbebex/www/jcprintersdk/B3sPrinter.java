/*
 * Drives one printer model with a single shared print task that prints 576 dots wide at 8 dots per
 * mm. Each page is drawn between startPage and endPage, which both use the same offsets. endPage
 * then keeps only that page's bitmap. getMargins checks that the paper is long enough for the
 * multi-print mode and returns trimming in pixels. sendPageStart sends the page-start command, and
 * a nonzero reply stops the job.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.melbebex.www.jcprintersdk.util.CommonDraw;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class B3sPrinter extends BasePrintTask {

    /**
     * 当前页位图
     */
    public Bitmap pageBitmap;

    /**
     * 绘制偏移X
     */
    public int offsetX = 0;

    /**
     * 绘制偏移Y
     */
    public int offsetY = 0;

    /**
     * 页位图列表
     */
    public List<Bitmap> pageBitmaps = new ArrayList<>();

    public static B3sPrinter instance = null;

    /**
     * Creates the shared instance on first use. The second null check inside the lock stops two
     * threads that both passed the first check from each building one.
     */
    public static B3sPrinter getInstance() {
        if (instance == null) {
            synchronized (B3sPrinter.class) {
                if (instance == null) {
                    instance = new B3sPrinter();
                }
            }
        }
        return instance;
    }

    public void startPage(Canvas canvas, int nowPageCount) {
        CommonDraw.startPage(canvas, offsetX, offsetY, nowPageCount);
    }

    /**
     * The list is cleared before adding, so after each page it holds exactly one bitmap: the page
     * just finished.
     */
    public void endPage(int pagePosition) {
        pageBitmap = CommonDraw.endPage(offsetX, offsetY, pagePosition);
        pageBitmaps.clear();
        pageBitmaps.add(pageBitmap);
    }

    @Override
    public void setTotalQuantityOfPrints(int totalQuantityOfPrints) {

    }

    public void commitJob(boolean pageMutiPrint, int pageMutiPrintStatus, int pageMutiPrintCount, String id, final OutputStream outputStream, final InputStream inputStream, final PrintCallback callback) {

    }

    /**
     * Only mode 2 has a minimum, 6 mm. Any other mode returns 0, so the length checks in
     * getMargins cannot fail for non-negative paper sizes in those modes.
     */
    public double getMinPaperLength(int i) {
        switch (i) {
            case 2:
                return 6;

            default:
                return 0;
        }
    }

    @Override
    public int[] getMargins(int muti_print_mode, int rotation, double paperWidth, double paperHeight) {
        int length = BitmapFileUtils.getTrimming(rotation, (int) paperWidth, (int) paperHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, getPrintWidth());
        double minLength = getMinPaperLength(muti_print_mode);
        // When the label is rotated by 90 or 270, the paper width is checked instead of the
        // height. Each case throws its own error code.
        if (rotation == 90 || rotation == 270) {
            if (paperWidth < minLength) {
                throw new JCPrinter.PrinterException(6148);
            }
        } else {
            if (paperHeight < minLength) {
                throw new JCPrinter.PrinterException(6145);
            }
        }
        // Example: in mode 2 the 6 mm minimum goes first, converted to pixels. The right-edge
        // trimming goes last and the middle two entries are zero.
        int minLengthPixels = mm2Pix(minLength);
        return new int[]{minLengthPixels, 0, 0, length};
    }

    @Override
    public float getDotsPerMm() {
        // 576 dots at 8 dots per mm gives a 72 mm printable width.
        return 8f;
    }

    @Override
    public void sendPageStart() {
        int startPrint = DataSend.printPageStartInstructionSend(outputStream, inputStream, 16, callback);
        if (startPrint == 0) {
            PrintLog.logInfo("B3SPrintTask", "sendPageStart", "页开始成功");
        } else {
            // The state is recorded before throwing, so the failure shows in printState as well as
            // in the exception.
            printState.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }

    @Override
    public int getPrintWidth() {
        // This is also the width passed to the right-edge trimming in getMargins.
        return 576;
    }

    public boolean isRfidSupported() {
        return true;
    }

}
