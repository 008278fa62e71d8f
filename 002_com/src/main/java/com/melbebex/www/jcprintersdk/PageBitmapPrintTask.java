package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;
import com.ralvedex.sdk.barcode.enumeration.PaperMode;
import com.ralvedex.sdk.barcode.enumeration.PrinterDirection;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Prints each page of a command-language printer as one bitmap through the instruction parts:
 * page size, graphic, then the quantity that closes the label. After each copy it waits for the
 * page report that the print-count setting (the second part's onStart) asks for:
 * 0x02, "pages flag s0 s1" (17 characters), then up to 0x0A, 21 bytes in all.
 */
public class PageBitmapPrintTask extends BasePrintTask2 {
    public final InstructionParts parts;
    public final PrinterCommander commander;
    public PageQuantity pageQuantity;

    public PageBitmapPrintTask(InstructionParts parts, PrinterCommander commander) {
        this.parts = parts;
        this.commander = commander;
    }

    @Override
    public void startJob(@NonNull PrintCallback printCallback, InputStream is, OutputStream os) {
        this.printCallback = printCallback;
        // printPage only sends while printedCount is 1.
        printedCount = 1;
    }

    @Override
    public boolean cancelJob(OutputStream os, InputStream is, PrintCallback printCallback) {
        synchronized (lock) {
            printedCount = 0;
            pageQuantity = null;
        }
        try {
            parts.getSecondPart().onFinish();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean endJob(OutputStream os, InputStream is, PrintCallback printCallback) {
        printedCount = 0;
        return true;
    }

    /**
     * 1 gap paper, 2 black mark, 3 continuous; any other value returns -3 and sends nothing.
     */
    public int setPaperMode(int paperMode) {
        PaperMode mode;
        switch (paperMode) {
            case 1:
                mode = PaperMode.WebSensing;
                break;
            case 2:
                mode = PaperMode.MarkSensing;
                break;
            case 3:
                mode = PaperMode.Continue;
                break;
            default:
                return -3;
        }
        try {
            parts.getFirstPart().setPaperMode(mode);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    public boolean setPrintDensity(int density) {
        try {
            parts.getFirstPart().setDensity(density);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Object generatePageData(int direction, Bitmap bitmap, float pageWidth, float pageHeight, int number, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(direction);
        Bitmap page = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return BitmapFileUtils.getTrimmingData(direction, mm2Pix(pageWidth), mm2Pix(pageHeight), page,
                mm2Pix(marginLeft), mm2Pix(marginTop), mm2Pix(marginRight), mm2Pix(marginBottom),
                getMaxWidth() / getPrintMultiple(), getPrintMultiple(), BitmapFileUtils.CUTTING_POSITION_RIGHT);
    }

    @Override
    public void commitData(PageQuantity data, String id, String type) {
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

    @Override
    public int[] getMarginRect(int direction, int bitmapWidth, int bitmapHeight, int number) {
        int trimming = BitmapFileUtils.getTrimming(direction, bitmapWidth, bitmapHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        return new int[]{0, trimming, 0, 0};
    }

    @Override
    public int getMaxWidth() {
        return 832;
    }

    @Override
    public int getPrintMultiple() {
        return 8;
    }

    @Override
    public int mm2Pix(double mm) {
        // Partial dots round up, e.g. 10.1 mm gives 81 and 10 mm gives 80.
        double dots = mm * getPrintMultiple();
        return dots - Math.floor(dots) < 1e-10 ? (int) dots : (int) dots + 1;
    }

    public final void printPage() {
        Bitmap bitmap = (Bitmap) pageQuantity.data;
        while (pageQuantity != null && !pageQuantity.isFinished() && printedCount == 1) {
            int error;
            synchronized (lock) {
                try {
                    commander.flush();
                    parts.getSecondPart().onStart();
                    parts.getFirstPart().setDirection(PrinterDirection.Normal);
                    parts.getThirdPart().onPageReady(bitmap.getWidth(), bitmap.getHeight());
                    parts.getThirdPart().onPageBitmapReady(0, 0, bitmap);
                    parts.getSecondPart().onProgress(1, 1);
                } catch (Exception e) {
                    // the page report below decides the outcome
                    e.printStackTrace();
                }
                error = readPageReport(6000);
            }
            if (error != 0) {
                printedCount = 4;
                notifyError(error);
                return;
            }
            PageQuantity progress = pageQuantity;
            if (progress == null) {
                return;
            }
            progress.decrement();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    printCallback.onProgress(progress.getPageIndex(), progress.getDone(), new HashMap<String, Object>());
                }
            });
        }
    }

    /**
     * @return 0 when the page was printed, 5632 when no valid report came within the timeout,
     * else the error that the report's status bytes give
     */
    public int readPageReport(long timeoutMs) {
        StringBuilder received = new StringBuilder();
        byte[] buffer = new byte[256];
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            int n = commander.read(buffer);
            if (n > 0) {
                received.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                int start = received.indexOf("\u0002");
                int stop = start < 0 ? -1 : received.indexOf("\n", start);
                if (stop > start) {
                    String[] fields = received.substring(start + 1, stop).trim().split(" +");
                    if (fields.length != 4) {
                        return 5632;
                    }
                    try {
                        // flag 0: the page went out; anything else reports the status bytes
                        if (Integer.parseInt(fields[1]) == 0) {
                            return 0;
                        }
                        return analyzeStatus(Integer.parseInt(fields[2], 16), Integer.parseInt(fields[3], 16));
                    } catch (NumberFormatException e) {
                        return 5632;
                    }
                }
                continue;
            }
            SystemClock.sleep(100);
        }
        return 5632;
    }

    /**
     * Later bits override earlier ones, so the highest set bit wins and s1 beats s0.
     */
    public static int analyzeStatus(int s0, int s1) {
        int error = 5632;
        if ((s0 & 0x01) != 0) error = 1794;
        if ((s0 & 0x04) != 0) error = 256;
        if ((s0 & 0x08) != 0) error = 512;
        if ((s0 & 0x10) != 0) error = 768;
        if ((s0 & 0x20) != 0) error = 2048;
        if ((s1 & 0x01) != 0) error = 3584;
        if ((s1 & 0x02) != 0) error = 2048;
        return error;
    }
}
