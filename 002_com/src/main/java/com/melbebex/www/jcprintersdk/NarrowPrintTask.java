/*
 * Adapts the D11 task to a 192-dot printhead. It stores a NarrowPrintTask as the shared instance,
 * sends the page size without a copy count, and returns trimming margins with no page-scale entry.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.BitmapFileUtils;

/**
 * describe : The print task designed for narrow printheads
 */
public class NarrowPrintTask extends D11PrintTask {


    /**
     * instance is inherited, not declared here, so an object already stored in it is returned as
     * is, whatever its class.
     */
    public static D11PrintTask getInstance() {
        if (instance == null) {
            synchronized (NarrowPrintTask.class) {
                if (instance == null) {
                    instance = new NarrowPrintTask();
                }
            }
        }
        return instance;
    }


    @Override
    public void sendPageSize(PageData pageData) {
        // Unlike the V3 tasks, this sends no count and takes no sendDataLock; a nonzero reply
        // throws PrinterException 5642.
        if (DataSend.sendPageSize(pageData.widthDots, pageData.heightDots, outputStream, inputStream, callback) != 0) {
            throw new JCPrinter.PrinterException(5642);
        }
    }

    /**
     * Calculate printing area
     *
     * @param orientation   Orientation
     * @param drawableWidth Drawable width
     * @param printWidth    Printing width
     * @param printHeight   Printing height
     * @return Print area
     */
    @Override
    public int[] getMargins(int orientation, int drawableWidth, double printWidth, double printHeight) {
        int tolerance = BitmapFileUtils.getTrimming(drawableWidth, (int) printWidth, (int) printHeight, BitmapFileUtils.CUTTING_POSITION_BOTH_SIDES, getPrintWidth());
        if (tolerance > 0) {
            // Positions 1 and 3 carry the trimming; positions 0 and 2 are 0 in both branches for
            // this head.
            return new int[]{0, tolerance, 0, tolerance};
        } else {
            return new int[]{0, 0, 0, 0};
        }
    }

    @Override
    public int getPrintWidth() {
        return 192;
    }
}
