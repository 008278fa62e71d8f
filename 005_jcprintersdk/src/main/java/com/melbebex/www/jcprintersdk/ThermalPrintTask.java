/*
 * Print task for a 384-dot-wide head that trims the right edge by a computed amount and the bottom
 * edge by a per-label-type length in millimetres, opens each page with a 0x10 page-start
 * instruction, and keeps one shared instance created lazily under a class lock.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

import java.util.ArrayList;

public class ThermalPrintTask extends AbstractPrintTask {
    public static ThermalPrintTask instance;

    /**
     * Ignores the copy count.
     */
    @Override
    public void setTotalQuantityOfPrints(int copies) {
    }

    public ThermalPrintTask() {
        new ArrayList<>();
    }

    public static ThermalPrintTask getInstance() {
        if (instance == null) {
            synchronized (ThermalPrintTask.class) {
                if (instance == null) {
                    instance = new ThermalPrintTask();
                }
            }
        }
        return instance;
    }

    /**
     * Only label type 2 gives 1.0 mm; types 0 and 1 and any unlisted value give 0.
     */
    public double getRatio(final int scaling) {
        double labelMargin = 0;
        switch (scaling) {
            case 0:
                labelMargin = 0.0d;
                break;
            case 1:
                labelMargin = 0.0d;
                break;
            case 2:
                labelMargin = 1.0d;
                break;
        }
        return labelMargin;
    }

    @Override
    public int[] getMargins(int labelType, int density, double pageWidth, double pageHeight) {
        int[] margin = new int[4];
        //右减边距
        int labelLength = BitmapFileUtils.getTrimming(density, (int) pageWidth, (int) pageHeight, BitmapFileUtils.CUTTING_POSITION_RIGHT, getMaxWidth());
        margin[0] = 0;
        margin[1] = 0;
        // The bottom trim converts getRatio's millimetres to pixels with mm2Pix, so only label
        // type 2 loses bottom rows.
        margin[2] = mm2Pix(getRatio(labelType));
        margin[3] = labelLength;
        return margin;
    }

    @Override
    public int getMaxWidth() {
        return 384;
    }

    @Override
    public float getDpi() {
        return 8;
    }

    @Override
    public void sendPageStart() {
        int ret = DataSend.printPageStartInstructionSend(outputStream, inputStream, 0x10, callback);
        if (ret == 0) {
            PrintLog.logInfo("B21PrintTask", "sendPageStart", "页开始成功");
        } else {
            // On failure, state is set to 4 before 5637 is thrown.
            state.set(4);
            throw new JCPrinter.PrinterException(5637);
        }
    }

}
