/*
 * Print task for a printer 384 dots wide at 8 dots per mm, built on ProtocolV2PrintTask and used
 * through a single shared instance. It caps the declared page height at 384 dots and builds page
 * margins from label trimming and a paper gap.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

public class SinglePrinterTask extends ProtocolV2PrintTask {
    public static SinglePrinterTask instance;

    /**
     * Created lazily on first call. Later calls return the same task.
     */
    public static SinglePrinterTask getInstance() {
        if (instance == null) {
            synchronized (SinglePrinterTask.class) {
                if (instance == null) {
                    instance = new SinglePrinterTask();
                }
            }
        }
        return instance;
    }

    @Override
    public void sendPageSize(final PageData page) {
        // Example: a 500-dot page is declared as 384, and a 200-dot page stays 200.
        int height = Math.min(384, page.heightDots);
        if (DataSend.sendPageSize(page.widthDots, height, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    @Override
    public int[] getMargins(int paperType, int offset, double labelWidthMm, double labelHeightMm) {
        int[] rect = new int[4];
        int trimming = BitmapFileUtils.getTrimming(offset,
                (int) labelWidthMm,
                (int) labelHeightMm,
                BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES,
                getPrintWidth());
        if (trimming > 0) {
            rect[0] = 0;
            rect[1] = trimming;
            rect[2] = mm2Pix(getPaperGapMm(paperType));
            rect[3] = trimming;
        } else {
            rect[0] = 0;
            rect[1] = 0;
            rect[2] = mm2Pix(getPaperGapMm(paperType));
            rect[3] = 0;
        }
        return rect;
    }

    /**
     * Paper type 2 has a 1 mm gap. Every other type has none.
     */
    public double getPaperGapMm(int type) {
        if (type == 2) {
            return 1.0;
        }
        return 0.0;
    }

    @Override
    public int getPrintWidth() {
        return 384;
    }

    @Override
    public float getDotsPerMm() {
        return 8f;
    }
}
